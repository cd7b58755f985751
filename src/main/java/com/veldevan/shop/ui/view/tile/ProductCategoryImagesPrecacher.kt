/*
 * Collects up to three product image URLs and an optional banner URL for a category tile. It first
 * resolves the tile's route to an assortment, by fusion id and else by assortment uid, and filters
 * products whose description contains that uid. If no assortment is found, it filters products
 * whose first name contains the tile's category uid instead. For each matching product it takes
 * the first image of its first colour, using the assortment's filter context when there is one.
 * With neither filter it returns no images and the subtitle as the banner.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.Controller
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.FilterContext
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductAssortment
import com.veldevan.shop.model.addToList
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.util.CallingContext

object ProductCategoryImagesPrecacher : (ITile) -> Pair<List<String>, String?> {
    override fun invoke(tile: ITile): Pair<List<String>, String?> {
        val imageUrls = arrayListOf<String>()
        var bannerUrl: String? = null
        val product = Product()
        var assortment: ProductAssortment? = null
        val context = CallingContext(Controller.instance.getRootActivity())
        val filter = DataObjectFilter()
        val route = tile.route(context)
        if (route?.fusionId != null) {
            assortment = ProductAssortment(product).findByFusionId(route.fusionId!!, route.cid, null)
            if (assortment != null) {
                filter.descriptionContains = assortment.uid
            } else {
                assortment = ProductAssortment(product).findByUid(route.productAssortment)
                if (assortment != null) {
                    filter.descriptionContains = assortment.uid
                }
            }
        }
        val tileCategoryId = tile.category?.uid
        if (filter.descriptionContains == null && tileCategoryId != null) {
            filter.firstNameContains = tileCategoryId
        }
        if (filter.descriptionContains != null || filter.firstNameContains != null) {
            val products = Product(product).findAll<Product>(filter)
            // The subtitle is the default banner, so a product image only becomes the banner when
            // the subtitle is null.
            bannerUrl = tile.subtitle
            for (p in products) {
                // Three matches the number of image views the category card fills by index.
                if (imageUrls.size >= 3) {
                    break
                }

                val filterContext = FilterContext.fromAssortment(assortment)
                val colors = if (filterContext != null) p.getColorsForContext(filterContext) else p.getColors()
                if (colors?.firstOrNull() == null) continue // skip to next product

                val url = p.getImageUrls(colors.first()).firstOrNull() ?: continue // skip to next product

                // the first image of an assortment becomes the banner
                if ((filter.descriptionContains != null) && (bannerUrl == null)) {
                    bannerUrl = url
                    continue
                }

                imageUrls.addToList(url)
            }
            return Pair(imageUrls, bannerUrl)
        }
        return Pair(emptyList(), tile.subtitle)
    }
}
