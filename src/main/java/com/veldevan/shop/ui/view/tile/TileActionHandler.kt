package com.veldevan.shop.ui.view.tile

import androidx.recyclerview.widget.RecyclerView
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.hasValidOrNullInvokedRoute
import com.veldevan.shop.ui.adapter.ModelViewHolder

/**
 * Handles a tab tap by replacing the adapter items owned by the tab bar with the tapped tab's
 * children.
 */
object TileActionHandler : (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit {
  private fun applyItemAnimator(view: RecyclerView, itemAnimator: RecyclerView.ItemAnimator?) {
    view.itemAnimator = itemAnimator
  }

  override fun invoke(holder: ModelViewHolder<TileModelHolder>,
                      modelHolder: TileModelHolder,
                      actionContext: TileActionContext) {
    // This cast throws ClassCastException for any other model type.
    val tab = modelHolder as TabBarViewHolder.TabPanelModelHolder

    val adapter = actionContext.adapter
    val range = adapter.findTileRange(tab.owner)
    // Without a valid start there is nowhere to insert, so the tap leaves the list unchanged.
    if (range.hasValidStart) {
      // Suspend item animations while the panel contents are swapped
      val recyclerView = actionContext.recyclerView
      val itemAnimator = recyclerView?.itemAnimator
      recyclerView?.itemAnimator = null
      if (!range.isEmpty()) {
        adapter.removeItemsInRange(range)
      }

      val tabPanelTiles =
        if (Config.instance.isTileRendererV2Enabled) {
          if (actionContext.screenName == "shop_home") {
            Prefs.getInstance().lastSelectedShopHomeTab = modelHolder.uid
            actionContext.setPendingRoute(modelHolder.categoryId)
          }

          val tiles = actionContext.toTileSequence(modelHolder.children)
          val holders = actionContext.toModelHolders(tiles, false)

          holders
        } else {
          if (actionContext.screenName == "shop_home") {
            Prefs.getInstance().lastSelectedShopHomeTab = modelHolder.uid
            actionContext.setPendingRoute(modelHolder.categoryId)
          }

          // The legacy path drops children the fragment cannot show and children with an invalid
          // route.
          actionContext.toModelHolders(
            modelHolder.children.asSequence()
              .filter { actionContext.canHandleTile(it) }
              .filter(ITile::hasValidOrNullInvokedRoute),
            false)
        }

      // New items start at range.first, where the removed ones began.
      adapter.insertItems(range.first, tabPanelTiles)

      // Restore the animator once the new items have been laid out
      if (itemAnimator != null) {
        holder.itemView.post {
          if (recyclerView != null) {
            applyItemAnimator(recyclerView, itemAnimator)
          }
        }
      }
    }
  }
}
