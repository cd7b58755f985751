/*
 * Builds a two-tab chooser between shipping and store pickup: onFinishInflate finds the TabLayout,
 * adds the ship tab at index 0 and the pickup tab at index 1, and gives each a custom view from
 * layout_tab_dual. Callers push availability flags and the chosen store through
 * updateAvailability. refreshViews then turns those flags and the live tab selection into icons,
 * labels and content descriptions. Each tab selection redraws, notifies tabListener and swaps the
 * label typefaces between medium and regular.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import app.gateway.TextUtils2
import com.google.android.material.tabs.TabLayout
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.Store

class PdpShipOrPickupView : FrameLayout {

    /**
     * Called after every new tab selection, once refreshViews has already run; selecting the tab
     * that is already selected does not call it.
     */
    interface TabListener {
        fun onTabChanged()
    }

    /**
     * Both tabs and the five child views below stay null until onFinishInflate runs, so before
     * that refreshViews changes nothing and isPickupSelected returns false.
     */
    private var shipTab: TabLayout.Tab? = null
    private var pickupTab: TabLayout.Tab? = null

    private var shipIcon: ImageView? = null
    private var shipLabel: TextView? = null
    private var pickupIcon: ImageView? = null
    private var storeName: TextView? = null
    private var pickupLabel: TextView? = null

    /**
     * Written only by updateAvailability and read only by refreshViews; until the first update all
     * flags are false and the store is null.
     */
    private var shipAvailable: Boolean = false
    private var pickupAvailable: Boolean = false
    private var pickupOnly: Boolean = false
    private var selectedStore: Store? = null

    var tabListener: TabListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int)
            : super(context, attrs, attributeSetId)

    /**
     * Loaded once per view instance; medium marks the selected tab's label and regular marks an
     * unselected one.
     */
    private val regularTypeface = TextUtils2.loadTypeface("fonts/Calibre-Regular.otf")
    private val mediumTypeface = TextUtils2.loadTypeface("fonts/Calibre-Medium.otf")

    /**
     * All four values are replaced together before the redraw, so each call must carry the full
     * current state rather than a single change.
     */
    fun updateAvailability(
        shipAvailable: Boolean,
        pickupAvailable: Boolean,
        pickupOnly: Boolean,
        selectedStore: Store?
    ) {
        this.shipAvailable = shipAvailable
        this.pickupAvailable = pickupAvailable
        this.pickupOnly = pickupOnly
        this.selectedStore = selectedStore
        refreshViews()
    }

    /**
     * Brings the ship-or-pickup choice into view again (after a dialog asked for it).
     */
    fun show() {
        visibility = View.VISIBLE
        refreshViews()
        requestFocus()
    }

    /**
     * Reads the live TabLayout selection rather than a stored flag, so it matches whatever the
     * user last tapped.
     */
    fun isPickupSelected(): Boolean {
        return pickupTab?.isSelected == true
    }

    fun selectShipTab() {
        shipTab?.select()
    }

    /**
     * Called from updateAvailability, show, the end of onFinishInflate and every tab selection, so
     * it must derive everything from the stored flags and the current selection.
     */
    fun refreshViews() {
        // pickupAvailable picks the ship tab's content description and icon pair; within that
        // pair, the selected or deselected drawable follows the ship tab's state.
        if (pickupAvailable) {
            shipLabel?.contentDescription = resources.getString(R.string.pdp_ship_heading_content)
            shipIcon?.setImageResource(
                when {
                    shipTab?.isSelected == true -> R.drawable.delivery_selected
                    else -> R.drawable.delivery_deselected
                }
            )
        } else {
            shipLabel?.contentDescription =
                resources.getString(R.string.pdp_pick_up_unavailable_content)
            shipIcon?.setImageResource(
                when {
                    shipTab?.isSelected == true -> R.drawable.pickup_selected
                    else -> R.drawable.pickup_deselected
                }
            )
        }

        // Example: pickupOnly false and shipAvailable true gives the change-or-available-store
        // text; pickupOnly true or shipAvailable false gives the pick-up-at text. Both
        // descriptions format in the store name.
        if (pickupOnly || !shipAvailable) {
            pickupLabel?.text = resources.getString(R.string.pdp_pick_up_at)
            pickupLabel?.contentDescription =
                resources.getString(R.string.pdp_pick_up_at_content, selectedStore?.storeName)
        } else {
            pickupLabel?.text = resources.getString(R.string.pdp_pick_up_change_or_available_store)
            pickupLabel?.contentDescription =
                resources.getString(
                    R.string.pdp_pick_up_change_or_available_store_content,
                    selectedStore?.storeName
                )
        }

        // The alternate icon pair is used only when shipAvailable and pickupOnly are both true;
        // the selected variant follows the pickup tab's state.
        if (shipAvailable && pickupOnly) {
            pickupIcon?.setImageResource(
                when {
                    pickupTab?.isSelected == true -> R.drawable.delivery_selected
                    else -> R.drawable.delivery_deselected
                }
            )
        } else {
            pickupIcon?.setImageResource(
                when {
                    pickupTab?.isSelected == true -> R.drawable.pickup_selected
                    else -> R.drawable.pickup_deselected
                }
            )
        }

        storeName?.text = selectedStore?.storeName
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The inflated layout must contain a TabLayout with this id, or the cast throws.
        findViewById<View>(R.id.pdp_ship_pickup_tab_layout).let {
            val tabLayout = it as TabLayout
            shipTab = tabLayout.newTab()
            pickupTab = tabLayout.newTab()

            // Adding ship first makes it index 0 and pickup index 1, which the loop's when
            // branches depend on; TabLayout selects the first tab added, so ship starts selected.
            tabLayout.addTab(shipTab!!)
            tabLayout.addTab(pickupTab!!)

            val inflater = LayoutInflater.from(context)
            val numberOfTabs = tabLayout.tabCount

            if (numberOfTabs > 0) {
                for (index in 0 until numberOfTabs) {
                    // Inflating against tabLayout without attaching gives the view matching layout
                    // params while the tab, not the layout, becomes its parent.
                    val customView = inflater.inflate(R.layout.layout_tab_dual, tabLayout, false)
                    tabLayout.getTabAt(index)?.let { tab ->
                        tab.customView = customView
                        when (index) {
                            0 -> {
                                shipIcon = customView?.findViewById(R.id.icon)
                                shipLabel = customView?.findViewById(R.id.text_view)
                                shipLabel?.text = Controller.getInstance().getString(R.string.popup_noshipping_header)
                                // Medium matches the ship tab's initial selection; the pickup
                                // label keeps the layout's typeface until a selection change sets
                                // it.
                                shipLabel?.typeface = mediumTypeface
                            }
                            1 -> {
                                pickupIcon = customView?.findViewById(R.id.icon)
                                storeName = customView?.findViewById(R.id.text_store_name)
                                pickupLabel = customView?.findViewById(R.id.text_view)
                                pickupLabel?.text = Controller.getInstance().getString(R.string.pdp_pick_up_at)
                            }
                        }
                    }
                }
            }

            // The listener is attached only after both tabs exist, so the initial selection never
            // reaches tabListener.
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

                override fun onTabSelected(tab: TabLayout.Tab?) {
                    refreshViews()
                    tabListener?.onTabChanged()
                    // Both custom views use the text_view id for their label, so one lookup serves
                    // either tab.
                    tab?.customView?.findViewById<TextView>(R.id.text_view)?.typeface = mediumTypeface
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {
                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    tab?.customView?.findViewById<TextView>(R.id.text_view)?.typeface = regularTypeface
                }
            })
        }

        // Applies any state stored before inflation, since earlier updateAvailability calls found
        // no views to update.
        refreshViews()
    }
}
