/*
 * Shows an order's items as checkout rows, split between a shipping tab and a pickup tab when
 * Config.instance.isBopisPurchaseEnabled is on, or as one list when it is off. onFinishInflate
 * must run before bindOrder: it looks up the item containers, builds the tab views and registers
 * the selection listener, and bindOrder does nothing while the containers are still null. Tab
 * selection drives updateTabSelection, which swaps the icons and shows only the selected tab's
 * container. populateItems builds one row per OrderItem with image, name, quantity and a
 * current/original price pair.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import app.gateway.TextUtils2

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.tabs.TabLayout
import com.veldevan.kernel.times
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.RouterService
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderItem
import com.veldevan.shop.util.CallingContext
import com.veldevan.shop.util.FormattingUtils
import com.veldevan.shop.util.PriceFormatter

import java.util.Locale

class CheckoutTabsView : LinearLayout {
    /**
     * Tabs, icons and count views are assigned only in onFinishInflate and only when the config
     * flag is on; otherwise they stay null, so every use goes through safe calls.
     */
    private var shipTab: TabLayout.Tab? = null
    private var pickupTab: TabLayout.Tab? = null
    private var shipTabIcon: ImageView? = null
    private var pickupTabIcon: ImageView? = null
    private var shipTabCount: TextView? = null
    private var pickupTabCount: TextView? = null
    private var shippedItemsContainer: LinearLayout? = null
    private var pickupItemsContainer: LinearLayout? = null
    private var tabListener: CheckoutTabListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * The medium face marks the selected tab title and the regular face marks an unselected one;
     * onFinishInflate gives only the ship title the medium face at start.
     */
    private val mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf")
    private val regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf")

    /**
     * Refills both containers and tab labels from the order each time it is called, so it can be
     * called again when the order changes.
     */
    fun bindOrder(order: Order) {
        val shippedContainer = shippedItemsContainer ?: return
        val pickupContainer = pickupItemsContainer ?: return
        val inflater = LayoutInflater.from(context)
        if (Config.instance.isBopisPurchaseEnabled) {
            val shippedItems = order.findDefaultItems()
            val pickupItems = order.findBopisItems()
            // Counts add up quantities, not rows: lines with quantities 2 and 3 give shipCount 5,
            // which also picks the plural form.
            val shipCount = shippedItems.sumOf { it.quantity }
            val pickupCount = pickupItems.sumOf { it.quantity }
            val controller = Controller.getInstance()
            shipTabCount?.text =
                controller.resources.getQuantityString(R.plurals.in_quantity, shipCount, shipCount)
            pickupTabCount?.text =
                controller.resources.getQuantityString(R.plurals.in_quantity, pickupCount, pickupCount)
            // Reads the count text just set above, so these lines must stay after the count
            // assignments.
            shipTab?.contentDescription = controller.resources.getString(R.string.ship_tab_content_description, shipTabCount?.text)
            pickupTab?.contentDescription = controller.resources.getString(R.string.pickup_tab_content_description, pickupTabCount?.text)
            populateItems(shippedContainer, shippedItems, inflater)
            populateItems(pickupContainer, pickupItems, inflater)
            // Reset first so that a view hidden by an earlier empty order shows again once items
            // are present.
            visibility = VISIBLE
            if (shippedItems.isEmpty() && pickupItems.isEmpty()) {
                visibility = GONE
                return
            }
            // Hides the empty side's tab and selects the other. select() reaches onTabSelected
            // only if that tab was not already selected; reselecting goes to onTabReselected,
            // which does nothing.
            if (shippedItems.isEmpty()) {
                shipTab?.view?.visibility = GONE
                pickupTab?.view?.visibility = VISIBLE
                pickupTab?.select()
            } else if (pickupItems.isEmpty()) {
                pickupTab?.view?.visibility = GONE
                shipTab?.view?.visibility = VISIBLE
                shipTab?.select()
            } else {
                shipTab?.view?.visibility = VISIBLE
                pickupTab?.view?.visibility = VISIBLE
            }
        } else {
            // With the flag off every item goes into the shipped container; onFinishInflate
            // already hid the tab strip and the pickup container, and the count labels are never
            // set.
            val items = order.findAllItems()
            populateItems(shippedContainer, items, inflater)
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val tabLayout = findViewById<TabLayout>(R.id.checkoutTabs)
        shippedItemsContainer = findViewById<LinearLayout>(R.id.shippedItemsContainer)
        pickupItemsContainer = findViewById<LinearLayout>(R.id.pickupItemsContainer)
        if (Config.instance.isBopisPurchaseEnabled) {
            // TabLayout selects the first tab added to an empty layout, so the ship tab starts
            // selected before any listener exists.
            shipTab = tabLayout.newTab()
            pickupTab = tabLayout.newTab()
            tabLayout.addTab(shipTab!!)
            tabLayout.addTab(pickupTab!!)
            // Binds custom views by position, so shipTab and pickupTab end up as whatever tabs sit
            // at indices 0 and 1; any tab past index 1 gets a custom view but no field.
            var i = 0
            val tabCount = tabLayout.tabCount
            while (i < tabCount) {
                val tabView = LayoutInflater.from(context).inflate(R.layout.checkout_tab, tabLayout, false)
                val tab = tabLayout.getTabAt(i)
                if (tab != null) {
                    tab.customView = tabView
                    if (i == 0) {
                        shipTab = tab
                        tabView.findViewById<TextView>(R.id.tab_title).setText(R.string.ship)
                        tabView.findViewById<TextView>(R.id.tab_title).typeface = mediumTypeface
                        shipTabIcon = tabView.findViewById<ImageView>(R.id.tab_icon)
                        shipTabCount = tabView.findViewById<TextView>(R.id.tab_text)
                    } else if (i == 1) {
                        pickupTab = tab
                        tabView.findViewById<TextView>(R.id.tab_title).setText(R.string.pickup)
                        pickupTabIcon = tabView.findViewById<ImageView>(R.id.tab_icon)
                        pickupTabCount = tabView.findViewById<TextView>(R.id.tab_text)
                    }
                }
                i++
            }

            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    // The listener runs before the icons and containers update and gets true only
                    // when the ship tab is the selected one.
                    if (tabListener != null) tabListener!!.onShipTabSelected(shipTab?.isSelected == true)
                    updateTabSelection()
                    val customView = tab?.customView
                    val tabText = customView?.findViewById<TextView>(R.id.tab_title)
                    tabText?.typeface = mediumTypeface
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    val customView = tab?.customView
                    val tabText = customView?.findViewById<TextView>(R.id.tab_title)
                    tabText?.typeface = regularTypeface
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {}
            })

            // Needed because the automatic first-tab selection happened before the listener was
            // added, so no callback applied the initial state.
            updateTabSelection()
        } else {
            // With the flag off, bindOrder's else branch fills only the shipped container, so the
            // tabs and the pickup list stay hidden.
            tabLayout.visibility = GONE
            pickupItemsContainer?.visibility = GONE
        }
    }

    fun setTabListener(tabListener: CheckoutTabListener?) {
        this.tabListener = tabListener
    }

    /**
     * When neither tab is selected, or both are null because the flag is off, nothing changes.
     */
    private fun updateTabSelection() {
        if (shipTab?.isSelected == true) {
            shipTabIcon?.setImageResource(R.drawable.ic_cart_ship)
            pickupTabIcon?.setImageResource(R.drawable.ic_cart_bopis_disabled)
            shippedItemsContainer?.visibility = VISIBLE
            pickupItemsContainer?.visibility = GONE
        } else if (pickupTab?.isSelected == true) {
            shipTabIcon?.setImageResource(R.drawable.ic_cart_ship_disabled)
            pickupTabIcon?.setImageResource(R.drawable.ic_cart_bopis)
            shippedItemsContainer?.visibility = GONE
            pickupItemsContainer?.visibility = VISIBLE
        }
    }

    /**
     * Removes old rows first so that rebinding does not stack duplicates; each image loads through
     * Glide and falls back to the placeholder on error.
     */
    private fun populateItems(container: LinearLayout, items: List<OrderItem>, inflater: LayoutInflater) {
        container.removeAllViews()
        for (item in items) {
            val itemView = inflater.inflate(R.layout.checkout_order_item, container, false)
            Glide.with(context)
                .applyDefaultRequestOptions(RequestOptions().error(R.drawable.placeholder_image))
                .load(item.imageUrl)
                .into(itemView.findViewById<ImageView>(R.id.orderItemImage))
            val product = item.product
            // A row without a product shows an error toast, dispatches the "/close" route and
            // stops this list. Rows added before it stay, and bindOrder still goes on to fill the
            // other container.
            if (product == null) {
                // display error and close page:
                val ctx = context
                Toast.makeText(ctx, R.string.data_error, Toast.LENGTH_LONG).show()
                val callingContext = CallingContext(this)
                val route = Route("/close", callingContext)
                RouterService.getInstance().dispatchRoute(route)
                return
            }
            (itemView.findViewById<View>(R.id.orderItemName) as TextView).text = product.getName()
            (itemView.findViewById<View>(R.id.orderItemSize) as TextView).text =
                String.format(Locale.getDefault(), resources.getString(R.string.checkout_item_quantity), item.quantity)
            // lineTotal is the price shown as the current amount.
            val displayTotalPrice = FormattingUtils.formattedBasicPrice(item.lineTotal, item.currencyCode, product.getCurrencySymbol(), false)
            val finalPriceTextView = itemView.findViewById<TextView>(R.id.orderItemCurrentPrice)
            finalPriceTextView.text = displayTotalPrice
            val originalPriceTextView = itemView.findViewById<TextView>(R.id.orderItemOriginalPrice)
            // The strike-through flag is set on every row, even when the original price ends up
            // hidden.
            originalPriceTextView.paintFlags = originalPriceTextView.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
            // Built from item.price.times(item.quantity), or from lineTotal when price is null, in
            // which case it formats the same as the current price.
            val displayOriginalTotal = FormattingUtils.formattedBasicPrice(item.price?.times(item.quantity) ?: item.lineTotal, item.currencyCode, product.getCurrencySymbol(), false)
            // Sale rows always show both prices, each with its own accessibility label.
            if (item.isOnSale) {
                originalPriceTextView.text = displayOriginalTotal
                originalPriceTextView.visibility = VISIBLE

                finalPriceTextView.contentDescription =
                    PriceFormatter.formatPrice(resources.getString(R.string.accessibility_price, finalPriceTextView.text))
                originalPriceTextView.contentDescription =
                    PriceFormatter.formatPrice(resources.getString(R.string.accessibility_original_price, originalPriceTextView.text))
            } else {
                // For a row not on sale, the formatted strings are compared. Equal strings hide
                // the original price; different ones show both prices, as for a sale.
                if (displayOriginalTotal == displayTotalPrice) {
                    originalPriceTextView.visibility = GONE
                    finalPriceTextView.contentDescription =
                        PriceFormatter.formatPrice(finalPriceTextView.text.toString())
                } else {
                    originalPriceTextView.text = displayOriginalTotal
                    originalPriceTextView.visibility = VISIBLE

                    finalPriceTextView.contentDescription =
                        PriceFormatter.formatPrice(resources.getString(R.string.accessibility_price, finalPriceTextView.text))
                    originalPriceTextView.contentDescription =
                        PriceFormatter.formatPrice(resources.getString(R.string.accessibility_original_price, originalPriceTextView.text))
                }
            }
            // The row is attached only after it is fully bound, so the early return above leaves
            // no half-filled row behind.
            container.addView(itemView)
        }
    }

    /**
     * Implemented by whoever calls setTabListener; it gets called on each new tab selection.
     */
    interface CheckoutTabListener {
        fun onShipTabSelected(shipTabSelected: Boolean)
    }
}
