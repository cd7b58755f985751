/*
 * App bar that, when Config enables BOPIS, gives its tab layout two custom tabs: all items at
 * index 0 and the pickup store at index 1. Selecting a tab saves the inventory mode in Prefs.
 * Choosing the store tab with no store set opens the store selector modal. The tab's label text is
 * then passed to the BopisTabsListener. updateLabels refreshes both labels and the change-store
 * button from counts, Prefs and SelectedStoreService. The label and button fields are set only in
 * onFinishInflate and stay null when BOPIS is off, so updates to them are skipped.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.transition.Slide
import androidx.transition.TransitionManager
import app.gateway.TextUtils2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.tabs.TabLayout
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.StoreInventoryMode
import com.veldevan.shop.service.SelectedStoreService
import com.veldevan.shop.util.CallingContext

class BopisTabBar : AppBarLayout {

    private var bopisContainer: ViewGroup? = null
    private var bopisTab: TabLayout.Tab? = null
    private var allItemsLabel: TextView? = null
    private var storeLabel: TextView? = null
    private var noStoreMessage: View? = null
    private var changeStoreButton: View? = null
    
    private var tabsListener: BopisTabsListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Selects tab 0, the all-items tab, and does nothing before inflation or with BOPIS off. If
     * that tab was not already selected, the selection listener saves AllItems mode.
     */
    fun selectBopisTab() {
        bopisTab?.select()
    }

    /**
     * With active false, the labels drop their counts: all items uses the no-filter text and the
     * store label shows only the store name. A missing store swaps in the no-store text and shows
     * the alert icon. The change-store button shows only in BopisStore mode with a store set.
     */
    fun updateLabels(itemCount: Int, pickupCount: Int, active: Boolean = true) {
        val mode = Prefs.getInstance().storeInventoryMode
        allItemsLabel?.text = if (active) resources.getString(R.string.browse_all_items_label, itemCount) else resources.getString(R.string.browse_all_items_no_filter_label)
        val store = SelectedStoreService.getInstance().bopisStore
        if (store != null) {
            storeLabel?.text = if (active) {
                resources.getString(R.string.browse_bopis_label, store.storeName, pickupCount)
            } else {
                store.storeName
            }
            noStoreMessage?.visibility = View.GONE
        } else {
            storeLabel?.text = resources.getString(R.string.browse_no_selected_store_label)
            noStoreMessage?.visibility = View.VISIBLE
        }

        if (mode == StoreInventoryMode.BopisStore) {
            animateChangeStoreVisibility(store != null)
        } else {
            animateChangeStoreVisibility(false)
        }
    }

    private fun animateChangeStoreVisibility(showChangeStore: Boolean) {
        val container = bopisContainer
        container?.let {
            val slide = Slide(Gravity.END)
            // The transition must begin before the visibility change so the button slides in from
            // the end. Without the container, the button's visibility is left unchanged.
            TransitionManager.beginDelayedTransition(container, slide)
            changeStoreButton?.visibility = if (showChangeStore) View.VISIBLE else View.GONE
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        bopisContainer = findViewById(R.id.bopis_container)
        // The tab layout must be in the inflated children, or the !! throws.
        val tabs = findViewById<TabLayout>(R.id.bopis_tab_layout)!!
        val changeBopis: View = findViewById(R.id.bopis_change_store)
        if (Config.instance.isBopisEnabled()) {

            bopisContainer?.visibility = View.VISIBLE

            // Two tabs are added here. The loop gives each an inflated tab_bopis_selector view and
            // keeps its label, taking the alert icon only from tab 1.
            tabs.addTab(tabs.newTab())
            tabs.addTab(tabs.newTab())

            val layoutInflater = LayoutInflater.from(context)

            val tabCount = tabs.tabCount
            for (i in 0 until tabCount) {

                val tabView = layoutInflater.inflate(R.layout.tab_bopis_selector, tabs, false) as android.view.ViewGroup
                val tab = tabs.getTabAt(i)

                if (tab != null) {
                    tab.customView = tabView
                    when (i) {
                        0 -> {
                            bopisTab = tab
                            allItemsLabel = tabView.findViewById(R.id.bopis_tab_text)
                        }
                        1 -> {
                            storeLabel = tabView.findViewById(R.id.bopis_tab_text)
                            noStoreMessage = tabView.findViewById(R.id.bopis_tab_alert_icon)
                        }
                    }
                }
            }

            // The initial tab follows the saved mode and is selected before the listener is added,
            // so it neither writes Prefs nor notifies tabsListener.
            if (Prefs.getInstance().storeInventoryMode == StoreInventoryMode.BopisStore)
                tabs.selectTab(tabs.getTabAt(1))
            else
                tabs.selectTab(tabs.getTabAt(0))

            tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabUnselected(tab: TabLayout.Tab) {}

                // Reselecting the store tab repeats the BopisStore save and reopens the selector
                // if no store is set. Reselecting tab 0 does nothing.
                override fun onTabReselected(tab: TabLayout.Tab) {
                    if (tab.position == 1) {
                        Prefs.getInstance().setStoreInventoryMode(StoreInventoryMode.BopisStore)
                        if (SelectedStoreService.getInstance().bopisStore == null) {
                            val context = CallingContext(changeBopis)
                            val route = Route("bopis_store_selector", context)
                            TextUtils2.handleAsModal(route, route)
                        }
                    }
                }

                override fun onTabSelected(tab: TabLayout.Tab) {
                    if (tab.position == 0) {
                        Prefs.getInstance().setStoreInventoryMode(StoreInventoryMode.AllItems)
                    } else if (tab.position == 1) {
                        Prefs.getInstance().setStoreInventoryMode(StoreInventoryMode.BopisStore)
                        if (SelectedStoreService.getInstance().bopisStore == null) {
                            val context = CallingContext(changeBopis)
                            val route = Route("bopis_store_selector", context)
                            TextUtils2.handleAsModal(route, route)
                        }
                    }
                    // If the custom view has no label, the listener receives the string "null",
                    // because toString is called on a null text.
                    val textView = tab.customView?.findViewById<TextView>(R.id.bopis_tab_text)
                    tabsListener?.onTabTextSelected(textView?.text.toString())
                }

            })

            // Same view as changeBopis, looked up again; its clicks open the selector anchored on
            // it.
            changeStoreButton = findViewById(R.id.bopis_change_store)
            changeStoreButton?.setOnClickListener { openStoreSelector(changeBopis) }

        } else {
            bopisContainer?.visibility = View.GONE
        }
    }

    private fun openStoreSelector(view: View) {
        val context = CallingContext(view)
        val route = Route("bopis_store_selector", context)
        TextUtils2.handleAsModal(route, route)
    }

    /**
     * Passing null removes the listener, and tab text is forwarded only while one is set.
     */
    fun setBopisTabsListener(bopisTabsListener: BopisTabsListener?) {
        tabsListener = bopisTabsListener
    }

    interface BopisTabsListener {
        fun onTabTextSelected(text: String?)
    }
}
