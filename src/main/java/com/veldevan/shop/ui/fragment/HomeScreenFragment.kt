package com.veldevan.shop.ui.fragment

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
class HomeScreenFragment : BaseTileViewFragment() {
    /**
     * This is a string resource and is returned as the screen title.
     */
    private val layoutId: Int = R.string.picker_region_select
    override val showsCartMenu: Boolean = true
    override val showsSearchMenu: Boolean = true
    /**
     * Built from the first slug, giving "/shop_home".
     */
    override val routePath: String
        get() = "/" + slugs[0]
    /**
     * The selected tab id follows the current route. The index is -1 for every tab bar.
     */
    override val selectedTabProvider: SelectedTabProvider = object : SelectedTabProvider {
        override fun getSelectedTabId(tabBar: ITile): String? {
            return TabBarViewHolder.getTabId(route)
        }

        override fun getSelectedIndex(tabBar: ITile): Int {
            return -1
        }
    }

    override val slugs: List<String>
        get() = listOf("shop_home")

    override val loadingMode: TileLoadingMode
        get() = TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss

    override fun getTitleResId(): Int {
        return layoutId
    }

    override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): ViewBinding {
        return TileDefaultLayoutBinding.inflate(inflater, container, false)
    }

    override fun getRecyclerView(): RecyclerView? {
        // The safe cast yields null while no binding exists, so each view getter then returns
        // null.
        return (binding as TileDefaultLayoutBinding?)?.recyclerView
    }

    override fun getEmptyStateFlipper(): EmptyStateViewFlipper? {
        return (binding as TileDefaultLayoutBinding?)?.stateFlipper
    }

    override fun getSwipeRefreshLayout(): SwipeRefreshLayout? {
        return (binding as TileDefaultLayoutBinding?)?.swipeRefresh
    }

    override fun getPrimaryLayout(): LinearLayout? {
        return (binding as TileDefaultLayoutBinding?)?.footerLayout
    }

    override fun getSecondaryLayout(): LinearLayout? {
        return (binding as TileDefaultLayoutBinding?)?.headerLayout
    }

    /**
     * After the first tile update, pull-to-refresh turns off because isRefreshEnabled reads
     * firstLoad.
     */
    override fun onTilesUpdated() {
        super.onTilesUpdated()
        firstLoad = false
    }

    /**
     * Runs the base refresh with false, then reloads the closest region.
     */
    override fun onRefresh() {
        super.handleRefresh(false)
        Model.getInstance().loadClosestRegion()
    }

    private var firstLoad = true
    override fun isRefreshEnabled(): Boolean {
        return firstLoad
    }
}
