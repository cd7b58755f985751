package com.veldevan.shop.ui.fragment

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
open class DefaultTileViewFragment : BaseTileViewFragment() {

	/**
	 * Not attached to the container, because the fragment returns the root view itself.
	 */
	override fun inflateBinding(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): TileDefaultLayoutBinding =
		TileDefaultLayoutBinding.inflate(inflater, container, false)

	/**
	 * Zero pairs with showsCartMenu returning false, so no cart item is looked up.
	 */
	override fun cartMenuItemId() = 0
	/**
	 * Each getter below yields null while binding is null; a binding of another type would fail
	 * the cast.
	 */
	override fun getSwipeRefreshLayout(): SwipeRefreshLayout? = (binding as TileDefaultLayoutBinding?)?.swipeRefresh
	override fun getTileLoadingMode(): TileLoadingMode = TileLoadingMode.AsynchronousWithAutoRetryOnModelContextLoss
	override fun getEmptyStateFlipper(): EmptyStateViewFlipper? = (binding as TileDefaultLayoutBinding?)?.stateFlipper
	override fun getSecondaryLayout(): LinearLayout? = (binding as TileDefaultLayoutBinding?)?.headerLayout
	override fun getPrimaryLayout(): LinearLayout? = (binding as TileDefaultLayoutBinding?)?.footerLayout
	override fun getRecyclerView(): RecyclerView? = (binding as TileDefaultLayoutBinding?)?.recyclerView
	override fun showsCartMenu(): Boolean = false
	override fun forceRefreshOnResume(): Boolean = false
	override fun showsEmptyState(): Boolean = false
}
