/*
 * Shows one Sku as a row with its image, name, colour, size and price. setProduct finds the owning
 * Product through a DataObjectFilter and then the matching ProductSku. If the sku, product or
 * product sku is missing, the whole view is set to GONE. For an on-sale sku it shows the sale
 * price, with the list price struck through beside it.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.veldevan.kernel.CollectionUtil
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.Product
import com.veldevan.shop.model.ProductSku
import com.veldevan.shop.model.Sku
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.PriceFormatter
import com.veldevan.shop.util.ViewUtil

class StoreInventoryProductView : RelativeLayout {
    /**
     * These are set in onFinishInflate and stay null if the layout lacks an id, so every use is
     * null-safe.
     */
    var image: ImageView? = null
    var name: TextView? = null
    var colour: TextView? = null
    var size: TextView? = null
    var price: TextView? = null
    var priceSlashed: TextView? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int) : super(context, attrs, attributeSetId)

    override fun onFinishInflate() {
        super.onFinishInflate()
        image = findViewById(R.id.list_sku_image)
        name = findViewById(R.id.list_sku_name)
        colour = findViewById(R.id.list_sku_colour)
        size = findViewById(R.id.list_sku_size)
        price = findViewById(R.id.list_product_price)
        priceSlashed = findViewById(R.id.list_price_slashed)
        // strike through the slashed price
        priceSlashed?.paintFlags?.or(Paint.STRIKE_THRU_TEXT_FLAG)?.let {
            priceSlashed?.paintFlags = it
        }
    }

    fun setProduct(sku: Sku?) {
        val imageFilter = DataObjectFilter()
        // The filter's mediaUrl is set to the sku's uid, which is null when sku is null.
        imageFilter.mediaUrl = sku?.uid

        val product = CollectionUtil.first(Product(sku).findAll<Product>(imageFilter))
        // The sku is looked up only when both the sku and the product are present.
        val productSku = if (sku == null || product == null) null else ProductSku(sku).findSku(product.uid, sku.uid)

        if (sku != null && product != null && productSku != null) {
            this.visibility = View.VISIBLE
            if (image != null) {
                // Loads the first image URL for the sku's colour.
                Glide.with(context)
                        .load(CollectionUtil.first(product.getImageUrls(productSku.getColor())))
                        .into(image!!)
            }

            val resources = Controller.getInstance().resources
            name?.text = product.getName()
            // A missing colour or size passes null into the format string.
            colour?.let { colour -> colour.text = resources.getString(R.string.colour, productSku.getColor()?.getDisplayName()) }
            size?.let { size -> size.text = resources.getString(R.string.size, productSku.getSize()?.getName()) }

            val saleActive = sku.isOnSale()
            val listPrice = sku.getListPrice()
            // A null isOnSale counts as not on sale. On sale, the sale price goes in price and the
            // list price in the struck view, so sale 20 and list 30 show 20 next to a struck 30.
            if (saleActive != null && saleActive) {
                priceSlashed?.visibility = View.VISIBLE
                val salePrice = sku.getSalePrice()
                if (salePrice != null) {
                    price?.text = FormattingUtils.formatCurrency(salePrice)
                    // The spoken description wraps the formatted text in content_desc_sale_price
                    // and then passes it through PriceFormatter.formatPrice.
                    price?.contentDescription = PriceFormatter.formatPrice(Controller.getInstance().getString(R.string.content_desc_sale_price, price?.text))
                }
                if (listPrice != null) {
                    priceSlashed?.text = FormattingUtils.formatCurrency(listPrice)
                    priceSlashed?.contentDescription = PriceFormatter.formatPrice(Controller.getInstance().getString(R.string.content_desc_list_price, priceSlashed?.text))
                }
            } else {
                priceSlashed?.visibility = View.GONE
                if (listPrice != null) {
                    // Without a sale, only the list price is shown, set through
                    // ViewUtil.setPriceText.
                    ViewUtil.setPriceText(price, FormattingUtils.formatCurrency(listPrice), false)
                }
            }
        } else {
            this.visibility = View.GONE
        }
    }
}
