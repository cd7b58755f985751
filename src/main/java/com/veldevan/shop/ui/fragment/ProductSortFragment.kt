/*
 * Lets the user pick one of three sort orders and a grid or list display, and writes both to Prefs
 * only when Save is tapped. onCreate loads the stored values into sortOption and displayMode.
 * onViewCreated pairs each option with its radio button, checks the stored one and attaches click
 * listeners to the enclosing rows. The click handlers find the clicked row through each button's
 * parent and update the working field. Save stores the enums' string values and routes to
 * "/close"; unknown stored values fall back to FEATURED and GRID.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.Route
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.util.CallingContext
import app.gateway.TextUtils2

/**
 * ProductSortFragment.getPageName returns this value.
 */
private val TAG: String = TextUtils2.getKotlinClassName(ProductSortFragment::class.java)

/**
 * Fragment that allows user to choose their sort and display options.
 */
class ProductSortFragment : BaseFragment() {
    // The working selection lives in memory until Save; the defaults from init are replaced in
    // onCreate.
    private var sortOption: ProductFilterSort
    private var displayMode: ProductDisplayMode
    // These pairs are filled in onViewCreated; while they are still empty, the click handlers
    // change nothing.
    private var sortOptionViews: Array<Pair<ProductFilterSort, RadioButton>>
    private var displayModeViews: Array<Pair<ProductDisplayMode, RadioButton>>

    private val sortClickListener = View.OnClickListener { v -> onSortOptionClicked(v) }
    private val displayModeClickListener = View.OnClickListener { v -> onDisplayModeClicked(v) }

    init {
        sortOption = ProductFilterSort.FEATURED
        displayMode = ProductDisplayMode.GRID
        sortOptionViews = emptyArray()
        displayModeViews = emptyArray()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and the Save item never appears.
        setHasOptionsMenu(true)

        sortOption = ProductFilterSort.fromValue(Prefs.getInstance().selectedFilterSort)
        displayMode = ProductDisplayMode.fromValue(Prefs.getInstance().selectedProductDisplay)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save, menu)
        super.onCreateOptionsMenu(menu, inflater)

        val save = menu.findItem(R.id.save)
        save.setOnMenuItemClickListener { menuItem -> onSaveClicked(menuItem) }
    }

    private fun onSaveClicked(@Suppress("UNUSED_PARAMETER") menuItem: MenuItem): Boolean {
        // Prefs change only here; leaving the screen any other way discards the choices.
        Prefs.getInstance().selectedFilterSort = sortOption.value
        Prefs.getInstance().selectedProductDisplay = displayMode.value
        val payload = Route("/close", CallingContext(this))
        Controller.instance.handleRoute(payload)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.product_sort_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()

        showMessageResource(R.string.title_sort_and_display)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        sortOptionViews = arrayOf(
            Pair(ProductFilterSort.FEATURED, view.findViewById(R.id.product_sort_option_featured_button)),
            Pair(
                ProductFilterSort.PRICE_HIGHEST_TO_LOWEST, view.findViewById(
                    R.id.product_sort_option_price_highest_to_lowest_button
                )
            ),
            Pair(
                ProductFilterSort.PRICE_LOWEST_TO_HIGHEST,
                view.findViewById(R.id.product_sort_option_price_lowest_to_highest_button)
            )
        )

        sortOptionViews.forEach { pair ->
            pair.second.isChecked = pair.first == sortOption
        }

        // Listeners go on the rows (ids without _button), not on the radio buttons; the handlers
        // depend on each button's parent being its row.
        view.findViewById<View>(R.id.product_sort_option_featured).setOnClickListener(sortClickListener)
        view.findViewById<View>(R.id.product_sort_option_price_highest_to_lowest).setOnClickListener(sortClickListener)
        view.findViewById<View>(R.id.product_sort_option_price_lowest_to_highest).setOnClickListener(sortClickListener)

        displayModeViews = arrayOf(
            Pair(ProductDisplayMode.GRID, view.findViewById<RadioButton>(R.id.product_display_mode_grid_button)),
            Pair(ProductDisplayMode.LIST, view.findViewById<RadioButton>(R.id.product_display_mode_list_button))
        )

        displayModeViews.forEach { pair ->
            pair.second.isChecked = pair.first == displayMode
        }

        view.findViewById<View>(R.id.product_display_mode_grid).setOnClickListener(displayModeClickListener)
        view.findViewById<View>(R.id.product_display_mode_list).setOnClickListener(displayModeClickListener)
    }

    override fun getPageName(): String = TAG

    private fun onSortOptionClicked(v: View) {
        sortOptionViews.forEach { pair ->
            if (pair.second.parent == v) {
                pair.second.isChecked = true
                sortOption = pair.first
            } else {
                pair.second.isChecked = false
            }
        }
    }

    private fun onDisplayModeClicked(v: View) {
        displayModeViews.forEach { pair ->
            if (pair.second.parent == v) {
                pair.second.isChecked = true
                displayMode = pair.first
            } else {
                pair.second.isChecked = false
            }
        }
    }

    enum class ProductFilterSort(val value: String) {
        /**
         * The stored value differs from the constant's name: Prefs holds "name_az" for FEATURED.
         */
        FEATURED("name_az"),
        PRICE_HIGHEST_TO_LOWEST("price_highest_to_lowest"),
        PRICE_LOWEST_TO_HIGHEST("price_lowest_to_highest");

        companion object {
            // Falls back to FEATURED when no stored value matches
            fun fromValue(value: String?): ProductFilterSort {
                for (sort in values()) {
                    if (sort.value == value) {
                        return sort
                    }
                }
                return FEATURED
            }
        }
    }

    enum class ProductDisplayMode(val value: String, val span: Int) {
        /**
         * span is 2 for GRID and 1 for LIST; this file only reads value.
         */
        GRID("grid_view", 2),
        LIST("list_view", 1);

        companion object {
            // Falls back to GRID when no stored value matches
            fun fromValue(value: String?): ProductDisplayMode {
                for (mode in values()) {
                    if (mode.value == value) {
                        return mode
                    }
                }
                return GRID
            }
        }
    }
}
