/*
 * Picks the product screen by looking up the route's product uid in its data object.
 */
package com.veldevan.shop

import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductType
import com.veldevan.shop.model.findByUid
import com.veldevan.shop.ui.fragment.AddPhysicalGiftCardFragment
import com.veldevan.shop.ui.fragment.ProductFragment

object ProductRouteFactory : (Route) -> Any {
    override fun invoke(route: Route): Any {
        val product = Product(route.dataObject).findByUid(route.product)
        // Only a found gift-card product gets the gift-card fragment; a missing product falls back
        // to ProductFragment.
        return if (product != null && product.getProductType() == ProductType.GIFT_CARD) {
            AddPhysicalGiftCardFragment()
        } else {
            ProductFragment()
        }
    }
}
