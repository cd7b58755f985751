/*
 * Shows the tile page for the single slug shop_home, connecting the base tile fragment to this
 * layout's recycler, state flipper, swipe-refresh and header and footer containers. Each view
 * accessor reads through bindingOrNull, so it returns null while no view exists. Pull-to-refresh
 * stays enabled only until the first tile update, and a refresh also reloads the region database
 * on the shared model.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.ui.fragment.BaseTileViewFragment.TileLoadingMode
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding

import com.veldevan.shop.R
import com.veldevan.shop.databinding.TileDefaultLayoutBinding
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Model
import com.veldevan.shop.ui.view.EmptyStateViewFlipper
import com.veldevan.shop.ui.view.tile.TabBarViewHolder
import com.veldevan.shop.ui.view.tile.tiletree.transform.SelectedTabProvider

/**
 * The home screen fragment that shows the tiles of the "shop_home" page.
 */
class HomeScreenFragment : BaseTileViewFragment<TileDefaultLayoutBinding>() {
    private val layoutId: Int = R.string.picker_region_select
    override fun showsCartMenu(): Boolean = true
    override fun showsSearchMenu(): Boolean = true
    /**
     * Built from the first slug, giving "/shop_home".
     */
    override val routePath: String
        get() = "/" + getSlugs()[0]
    /**
     * The selected tab comes from the tile uid resolved from this fragment's route; the index is
     * always -1, whatever tab bar is passed.
     */
    override val selectedTabProvider: SelectedTabProvider = object : SelectedTabProvider {
        override fun getSelectedTabId(tabBar: ITile): String? {
            return TabBarViewHolder.resolveTileUid(route)
        }

        override fun getSelectedIndex(tabBar: ITile): Int {
            return -1
        }
    }

    override fun getSlugs(): List<String> = listOf("shop_home")

    override fun getLoadingMode(): TileLoadingMode = TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss

    override fun getTitleResId(): Int {
        return layoutId
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): TileDefaultLayoutBinding {
        return TileDefaultLayoutBinding.inflate(inflater, container, false)
    }

    override fun getRecyclerView(): RecyclerView? {
        return bindingOrNull()?.recyclerView
    }

    override fun getEmptyStateFlipper(): EmptyStateViewFlipper? {
        return bindingOrNull()?.stateFlipper
    }

    override fun getSwipeRefreshLayout(): SwipeRefreshLayout? {
        return bindingOrNull()?.swipeRefresh
    }

    override fun getPrimaryLayout(): LinearLayout? {
        return bindingOrNull()?.footerLayout
    }

    override fun getSecondaryLayout(): LinearLayout? {
        return bindingOrNull()?.headerLayout
    }

    override fun onTilesUpdated() {
        super.onTilesUpdated()
        // Cleared on the first tile update, which turns isRefreshEnabled off from then on.
        firstLoad = false
    }

    override fun onRefresh() {
        // Runs the base refresh with false, then asks the model to reload its region data.
        super.handleRefresh(false)
        Model.getInstance().loadRegionDb()
    }

    private var firstLoad = true
    override fun isRefreshEnabled(): Boolean {
        return firstLoad
    }
}
