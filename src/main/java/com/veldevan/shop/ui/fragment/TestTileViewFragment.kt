/*
 * A tile-view fragment whose three switches change the loading mode and two flags that the base
 * class reads through its menu hooks, and flipping a flag calls invalidateOptionsMenu so the menu
 * is rebuilt. runAction saves the SqliteDB query count, and onTilesUpdated shows the current slug
 * and logs how many statements ran since then. The layout accessors return null whenever no
 * binding exists, and a refresh from the persistent-DB listener or a swipe reloads the model.
 * getSlugList is a separate static query of TilePage slugs.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.ui.fragment.BaseTileViewFragment.TileLoadingMode
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.veldevan.kernel.Logger
import com.veldevan.kernel.SqliteDB
import com.veldevan.shop.R
import com.veldevan.shop.databinding.TestTileFragmentBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.DataObjectSort
import com.veldevan.shop.model.DataObjectSource
import com.veldevan.shop.model.TilePage
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.util.hide
import com.veldevan.shop.util.show

class TestTileViewFragment : BaseTileViewFragment<TestTileFragmentBinding>() {

    override fun getTitleResId(): Int = R.string.test_tile_fragment_title

    /**
     * These fields give the switches their starting states in inflateBinding, so each switch opens
     * matching the value it controls.
     */
    private var enableSearch = true
    private var enableFilters = true
    private val enableSorting = true

    /**
     * Starts asynchronous, so firstSwitch opens checked.
     */
    private var loadingMode = TileLoadingMode.AsynchronousWithPotentialDataLoss

    /**
     * Baseline taken before the base runAction. For example, 120 at start and 145 at
     * onTilesUpdated logs 25, and the log says "approximately" because any query in between is
     * counted.
     */
    private var statementsAtStart = 0

    override fun runAction(callback: Runnable) {
        statementsAtStart = SqliteDB.getQueryCount()
        super.runAction(callback)
    }

    private fun onFilterToggled(button: CompoundButton, filterEnabled: Boolean) {
        enableFilters = filterEnabled
        // Rebuilding the options menu makes the base class read the new flag values through the
        // menu hooks.
        activity.invalidateOptionsMenu()
    }

    private fun onSearchToggled(button: CompoundButton, searchEnabled: Boolean) {
        enableSearch = searchEnabled
        activity.invalidateOptionsMenu()
    }

    private fun onLoadingModeToggled(button: CompoundButton, isAsynchronous: Boolean) {
        // The new mode is only stored here; it applies the next time getLoadingMode is read, and
        // no reload is triggered.
        loadingMode = when (isAsynchronous) {
            true -> TileLoadingMode.AsynchronousWithPotentialDataLoss
            false -> TileLoadingMode.Synchronous
        }
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?,
                                savedInstanceState: Bundle?): TestTileFragmentBinding {

        val binding = TestTileFragmentBinding.inflate(inflater, container, false)
        // Each isChecked is set before its listener is attached, so the starting values don't call
        // the toggle handlers.
        binding.secondSwitch.isChecked = enableFilters
        binding.secondSwitch.setOnCheckedChangeListener { button, filter ->
            onFilterToggled(button, filter)
        }
        binding.thirdSwitch.isChecked = enableSearch
        binding.thirdSwitch.setOnCheckedChangeListener { button, search ->
            onSearchToggled(button, search)
        }
        binding.firstSwitch.isChecked = loadingMode == TileLoadingMode.AsynchronousWithPotentialDataLoss
        binding.firstSwitch.setOnCheckedChangeListener { button, async ->
            onLoadingModeToggled(button, async)
        }
        return binding
    }

    override fun getEmptyStateFlipper(): EmptyStateViewFlipper? {
        // bindingOrNull gives null when no view exists, and each accessor then returns null.
        val root = bindingOrNull()
        return root?.stateFlipper
    }

    override fun getSecondaryLayout(): LinearLayout? {
        val root = bindingOrNull()
        return root?.firstLayout
    }

    override fun getPrimaryLayout(): LinearLayout? {
        val root = bindingOrNull()
        return root?.secondLayout
    }

    override fun getRecyclerView(): RecyclerView? {
        val root = bindingOrNull()
        return root?.recyclerView
    }

    override fun getLoadingMode(): TileLoadingMode = loadingMode

    override fun isRefreshEnabled(): Boolean = enableSorting

    override fun showsCartMenu(): Boolean = enableSearch

    override fun showsSearchMenu(): Boolean = enableFilters

    override fun getSwipeRefreshLayout(): SwipeRefreshLayout? {
        val root = bindingOrNull()
        return root?.swipeRefresh
    }

    @SuppressLint("SetTextI18n")
    override fun onTilesUpdated() {
        super.onTilesUpdated()
        (binding()).titleText.text =
            "Slug displayed: ${currentSlug}"

        // Measured after super.onTilesUpdated, so queries run while the base class handles the
        // update are counted too.
        val endStatements = SqliteDB.getQueryCount()
        Logger.i(TestTileViewFragment::class.java.simpleName,
            "Approximately ${endStatements - statementsAtStart} SQL statements were executed")
    }

    override fun onRefresh() {
        // Passes false to the base refresh handling and then reloads the model directly.
        super.handleRefresh(false)
        refreshModel()
    }

    override fun refreshIfAllowed() {
        val binding = binding()
        binding.loadingIndicator.show()
    }

    override fun refreshTiles() {
        val binding = binding()
        binding.loadingIndicator.hide()
    }

    override fun createManagedListeners(): List<ManagedListener> {
        return listOf(
            PersistentDBStatusManagedListener(callback = {
                if (it) {
                    refreshModel()
                }
            }),
            ExitToHomeOnLogoutListener(this)
        )
    }

    companion object {

        @JvmStatic
        fun getSlugList(): List<String> {
            // Unless contentful preview is on, the query is limited to static content, and results
            // are sorted by the default sort name in ascending order.
            val filter = DataObjectFilter()
            if (!Config.instance.contentfulPreviewEnabled) {
                filter.source = DataObjectSource.Static
            }
            val sort = DataObjectSort(DataObjectSort.SortName.Default, DataObjectSort.SortDirection.ASCENDING)
            // Tiles whose slug is null are dropped, so the list can be shorter than the query
            // result or empty.
            return TilePage(null).queryList<TilePage>(filter, sort).asSequence().map {
                it.getSlug()
            }.filterNotNull().toList()
        }
    }
}
