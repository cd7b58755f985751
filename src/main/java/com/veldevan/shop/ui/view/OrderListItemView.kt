/*
 * Card that summarises one order in a list: a product image, the submitted date, the order number,
 * the total quantity, and a status line with a badge for shipped and for pick-up items.
 * onFinishInflate picks a horizontal or vertical layout for its ViewStub from the screen width and
 * font scale, then looks up the child views. setOrder fills those views from an Order, so it must
 * run after inflation because it writes to the lateinit fields. The image shown is the first
 * item's resized image URL, with a placeholder drawable on load errors.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewStub
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.veldevan.kernel.CollectionUtil
import com.veldevan.kernel.DateUtil
import com.veldevan.shop.R
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.Product
import com.veldevan.shop.service.ImageService
import com.veldevan.shop.util.FormattingUtils

open class OrderListItemView : CardView {
    private lateinit var productImage: ImageView
    private lateinit var dateText: TextView
    private lateinit var titleText: TextView
    private lateinit var totalQuantityText: TextView
    private lateinit var shipmentBadge: View
    private lateinit var shippedStatusText: TextView
    private lateinit var bopisBadge: View
    private lateinit var bopisStatusText: TextView

    constructor(context: Context) : super(context)
    constructor(context: Context, set: AttributeSet?) : super(context, set)
    constructor(context: Context, set: AttributeSet?, defStyleAttr: Int) : super(
        context,
        set,
        defStyleAttr
    )

    override fun onFinishInflate() {
        // When no stub is present, no layout is swapped in and the lookups below search the
        // existing children.
        val stub: ViewStub? = findViewById(R.id.order_item_layout_stub)
        if (stub != null) {
            if (resources.configuration.run {
                    // Width is divided by font scale: a 411 dp screen at scale 1.3 gives about
                    // 316, below 400, so the horizontal layout is used. At scale 1.0 it gives 411
                    // and the vertical layout is used.
                    val availableWidth = screenWidthDp / fontScale
                    availableWidth < 400
                }
            ) {
                stub.layoutResource = R.layout.order_list_item_view_horizontal
            } else {
                stub.layoutResource = R.layout.order_list_item_view_vertical
            }
            stub.inflate()
        }
        // The lookups follow the stub inflation so they can find views from whichever layout was
        // chosen.
        super.onFinishInflate()
        productImage = findViewById(R.id.product_image)
        shipmentBadge = findViewById(R.id.tab_badge)
        shippedStatusText = findViewById(R.id.shipped_tab_text)
        bopisBadge = findViewById(R.id.bopis_tab_badge)
        bopisStatusText = findViewById(R.id.bopis_tab_text)
        dateText = findViewById(R.id.date_text)
        titleText = findViewById(R.id.order_number_text)
        totalQuantityText = findViewById(R.id.total_quantity_text)
    }

    fun setOrder(order: Order) {
        val shippedItems = order.shippedItems()
        // Both status lines are always written, even for a kind of item the order lacks; only
        // badge visibility depends on the order type.
        val shippedStatus = FormattingUtils.formatDeliveryStatus(order, shippedItems)
        shippedStatusText.text = shippedStatus

        val bopisItems = order.bopisItems()
        val bopisStatus = FormattingUtils.formatDeliveryStatus(order, bopisItems)
        bopisStatusText.text = bopisStatus

        // Badges depend on the position of the order type
        when (order.orderType.ordinal) {
            // An ordinal other than 0, 1 or 2 leaves both badges with their previous visibility.
            2 -> {
                // shipped items only
                shipmentBadge.visibility = VISIBLE
                bopisBadge.visibility = GONE
            }

            0 -> {
                // pick-up-in-store items only
                shipmentBadge.visibility = GONE
                bopisBadge.visibility = VISIBLE
            }

            1 -> {
                // both kinds of items
                shipmentBadge.visibility = VISIBLE
                bopisBadge.visibility = VISIBLE
            }
        }
        // Date text
        val date = order.submittedDate
        dateText.text = DateUtil.formatDisplay(date)
        // Order number text
        titleText.text = order.serverUid
        // Quantity text
        totalQuantityText.text = order.totalQuantity.toString()
        // Setting image to first available item
        Glide.with(context).applyDefaultRequestOptions(
            RequestOptions().error(R.drawable.image_placeholder)
        ).load(
            ImageService.getInstance().getResizedUrl(
                CollectionUtil.first(order.findAllItems())?.imageUrl,
                Product.getImageSize(),
                80
            )
        ).into(productImage)
        // Set contentDescription
        val res = resources
        // Each description puts the label string before the text just set, so screen readers
        // announce a label before the value; these lines must follow the text assignments.
        shippedStatusText.contentDescription =
            res.getString(R.string.order_status) + " " + shippedStatusText.text.toString()
        bopisStatusText.contentDescription =
            res.getString(R.string.order_status) + " " + bopisStatusText.text.toString()
        dateText.contentDescription =
            res.getString(R.string.order_date) + " " + dateText.text.toString()
        titleText.contentDescription =
            res.getString(R.string.order_number) + " " + titleText.text.toString()
        totalQuantityText.contentDescription =
            res.getString(R.string.order_total_quantity) + " " + totalQuantityText.text.toString()
    }
}
