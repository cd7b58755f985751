/*
 * Supplies the default tile layout to the tile base fragment. It inflates
 * TileDefaultLayoutBinding, and each view hook reads its view through bindingOrNull, so a hook
 * returns null whenever no binding exists. It selects asynchronous loading that retries
 * automatically when the model context is lost, and it turns off pull-to-refresh and the search
 * and cart menus.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.ui.fragment.BaseTileViewFragment.TileLoadingMode
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.veldevan.shop.databinding.TileDefaultLayoutBinding
import com.veldevan.shop.ui.view.EmptyStateViewFlipper

/**
 *
 * DefaultTileViewFragment is a fragment with TileLoadingMode#AsynchronousWithAutoRetryOnModelContextLoss. It does not force refresh on resume, does not show empty state, and does not show the cart icon.
 *
 */
open class DefaultTileViewFragment : BaseTileViewFragment<TileDefaultLayoutBinding>() {

	override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): TileDefaultLayoutBinding =
		TileDefaultLayoutBinding.inflate(inflater, container, false)

	fun cartMenuItemId() = 0
	/**
	 * The swipe layout is still returned even though isRefreshEnabled reports false.
	 */
	override fun getSwipeRefreshLayout(): SwipeRefreshLayout? = bindingOrNull()?.swipeRefresh
	override fun getLoadingMode(): TileLoadingMode = TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss
	override fun getEmptyStateFlipper(): EmptyStateViewFlipper? = bindingOrNull()?.stateFlipper
	/**
	 * The secondary slot maps to the header layout and the primary slot maps to the footer layout.
	 */
	override fun getSecondaryLayout(): LinearLayout? = bindingOrNull()?.headerLayout
	override fun getPrimaryLayout(): LinearLayout? = bindingOrNull()?.footerLayout
	override fun getRecyclerView(): RecyclerView? = bindingOrNull()?.recyclerView
	override fun showsCartMenu(): Boolean = false
	fun forceRefreshOnResume(): Boolean = false
	fun showsEmptyState(): Boolean = false
	override fun showsSearchMenu(): Boolean = false
	override fun isRefreshEnabled(): Boolean = false
	/**
	 * No fixed title: the page tile gives it.
	 */
	override fun getTitleResId(): Int = 0
}
