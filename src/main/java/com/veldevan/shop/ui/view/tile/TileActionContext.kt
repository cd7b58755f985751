/*
 * Gives tile actions a narrow view of a BaseTileViewFragment: its adapter, recycler view, current
 * slug, and its tile filtering and transforming. Each getter and method delegates to the fragment
 * on every call, so results follow the fragment's current state.
 */
package com.veldevan.shop.ui.view.tile

import androidx.recyclerview.widget.RecyclerView
import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelAdapter
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.fragment.BaseTileViewFragment

class TileActionContext (private val fragment: BaseTileViewFragment<*>) {
  fun canHandleTile(tile: ITile): Boolean {
    return fragment.isViewHolderTile(tile)
  }

  val screenName: String?
    get() = fragment.currentSlug

  val adapter: ModelAdapter
    get() = fragment.modelAdapter

  val recyclerView: RecyclerView?
    get() = fragment.getRecyclerView()

  /**
   * Only forwards the route to the fragment's trackTap; nothing is kept here.
   */
  fun setPendingRoute(route: String?) {
    fragment.trackTap(route)
  }

  fun toTileSequence(tiles: List<ITile>) : Sequence<ITile> {
    return AppHelpers.filterTilesToSequence(fragment, tiles)
  }

  fun toModelHolders(input: Sequence<ITile>,
                     createDebug: Boolean) : List<ModelHolder> {
    // The renderer flag picks the fragment's context-based transform or the path that first builds
    // a transformer context from createDebug.
    return if (Config.instance.isTileRendererV2Enabled) {
      fragment.transformTilesWithContext(input, createDebug)
    } else {
      fragment.transformTilesToHolders(fragment.createTransformerContext(createDebug), input)
    }
  }
}
