/*
 * Shows an order's items as two tabs, one for shipped items and one for in-store pick-up, each
 * with a custom view holding a title, an icon and an item count. onFinishInflate creates the tabs,
 * caches their views in fields and registers a selection listener. setOrder then fills in the
 * counts and accessibility descriptions, and hides or selects tabs depending on which kinds of
 * items the order has. updateTabState runs from both the listener and setOrder; it swaps active
 * and inactive icons and forwards the selection to the listener given to setTabListener.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import app.gateway.TextUtils2
import com.google.android.material.tabs.TabLayout
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.Order

/**
 * Tab layout that splits an order's items into a shipped tab and a pick-up-in-store tab
 */
class OrderDetailsTabsView : TabLayout {

    /**
     * Stays null until setTabListener is called; selection changes before that still update the
     * icons but notify no one.
     */
    private var tabListener: OrderDetailsTabListener? = null

    private var shippedTab: Tab? = null
    private var shippedIcon: ImageView? = null
    private var shippedCountText: TextView? = null

    private var bopisTab: Tab? = null
    private var bopisIcon: ImageView? = null
    private var bopisCountText: TextView? = null

    private val mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf")
    private val regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf")

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Updates the state of the tab view
     */
    private fun updateTabState() {
        // The shipped tab is checked first; if neither tab is selected, the icons and the listener
        // are left untouched.
        if (shippedTab != null && shippedTab!!.isSelected) {
            shippedIcon?.setImageResource(R.drawable.ic_shipment_active)
            bopisIcon?.setImageResource(R.drawable.ic_store_inactive)
            tabListener?.onShippedSelected()
        } else if (bopisTab != null && bopisTab!!.isSelected) {
            shippedIcon?.setImageResource(R.drawable.ic_shipment_inactive)
            bopisIcon?.setImageResource(R.drawable.ic_store_active)
            tabListener?.onBopisSelected()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // There should only be two tabs. Store the tabs separately for easy access later on
        shippedTab = newTab()
        bopisTab = newTab()
        addTab(shippedTab!!)
        addTab(bopisTab!!)
        // Positions 0 and 1 are bound below, and the loop reassigns shippedTab and bopisTab to
        // whatever tab sits at those positions; any further position only gets the custom view.
        val tabCount = tabCount
        if (tabCount > 0) {
            // Inflate the custom view into each tab programmatically.
            for (i in 0 until tabCount) {
                // Passing false for attachToRoot keeps the inflated view detached, because it
                // becomes a tab's custom view rather than a child of this layout.
                val rootView = LayoutInflater.from(context)
                    .inflate(R.layout.checkout_tab, this, false)
                val tab = getTabAt(i)
                if (tab != null) {
                    tab.customView = rootView
                    when (i) {
                        0 -> {
                            shippedTab = tab
                            rootView.findViewById<TextView>(R.id.tab_title)
                                .setText(R.string.tab_shipment)
                            // The first tab starts with the selected typeface.
                            rootView.findViewById<TextView>(R.id.tab_title)
                                .setTypeface(mediumTypeface)
                            shippedIcon = rootView.findViewById(R.id.tab_icon)
                            shippedCountText = rootView.findViewById(R.id.tab_text)
                        }
                        1 -> {
                            bopisTab = tab
                            rootView.findViewById<TextView>(R.id.tab_title)
                                .setText(R.string.tab_bopis)
                            bopisIcon = rootView.findViewById(R.id.tab_icon)
                            bopisCountText = rootView.findViewById(R.id.tab_text)
                        }
                    }
                }
            }
        }
        // The listener is registered after the tabs are added, so the automatic selection of the
        // first added tab reaches no listener and updateTabState does not run for it. The medium
        // typeface on tab 0 is set directly in the loop instead.
        addOnTabSelectedListener(object : OnTabSelectedListener {
            override fun onTabSelected(tab: Tab?) {
                updateTabState()
                // Change text to bold font to signify selection.
                (tab?.customView?.findViewById(R.id.tab_title) as TextView?)?.setTypeface(
                    mediumTypeface
                )
            }

            // Change text to regular (not bold) font to signify
            // unselection.
            override fun onTabUnselected(tab: Tab?) {
                (tab?.customView?.findViewById(R.id.tab_title) as TextView?)?.setTypeface(
                    regularTypeface
                )
            }

            override fun onTabReselected(tab: Tab?) {}
        })
    }

    fun setOrder(order: Order) {
        val shippedItems = order.shippedItems()
        val bopisItems = order.bopisItems()
        // Counts are summed quantities, not line counts: items with quantities 2 and 3 give 5.
        // That value is passed both to pick the plural form and as the format argument.
        val shippedCount = shippedItems.sumOf {
            it.quantity
        }
        val bopisCount = bopisItems.sumOf {
            it.quantity
        }
        val resources = Controller.getInstance().resources
        shippedCountText?.text = resources.getQuantityString(
            R.plurals.order_items_count_title,
            shippedCount,
            shippedCount
        )
        bopisCountText?.text = resources.getQuantityString(
            R.plurals.order_items_count_title,
            bopisCount,
            bopisCount
        )
        if (shippedTab != null) {
            // The description embeds the count text formatted just above, so the count texts must
            // be set first.
            shippedTab?.contentDescription = resources.getString(
                (R.string.ship_and_arrive_details_tabs_shipments_content_description),
                shippedCountText?.text
            )
        }
        if (bopisTab != null) {
            bopisTab?.contentDescription = resources.getString(
                (R.string.ship_and_arrive_details_tabs_bopis_content_description),
                bopisCountText?.text
            )
        }

        // Select to enable the selected state of the views.
        if (shippedItems.isEmpty()) {
            // only bopis items
            shippedTab?.view?.visibility = GONE
            // When both item lists are empty, this first branch still applies, leaving only the
            // pick-up tab visible and selected.
            bopisTab?.view?.visibility = VISIBLE
            bopisTab?.select()
        } else if (bopisItems.isEmpty()) {
            // only shipped items
            bopisTab?.view?.visibility = GONE
            shippedTab?.view?.visibility = VISIBLE
            shippedTab?.select()
        } else {
            // both shipped and bopis items
            shippedTab?.view?.visibility = VISIBLE
            // With both kinds present neither tab is selected here, so the current selection stays
            // as it was.
            bopisTab?.view?.visibility = VISIBLE
        }
        // Runs even when select() found the tab already selected. In that case TabLayout reports a
        // reselection, which this view ignores, so onTabSelected never refreshes the icons.
        updateTabState()
    }

    fun setTabListener(tabListener: OrderDetailsTabListener) {
        this.tabListener = tabListener
    }

    interface OrderDetailsTabListener {
        /**
         * Suggests that the UI can react when a tab is selected
         */
        fun onShippedSelected()

        /**
         * Suggests that the UI can react when a tab is selected
         */
        fun onBopisSelected()
    }
}
