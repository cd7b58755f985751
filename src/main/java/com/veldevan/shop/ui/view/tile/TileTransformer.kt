package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.hasValidOrNullInvokedRoute
import com.veldevan.shop.model.verticalPosition
import com.veldevan.shop.network.cms.CMSTileField
import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * Adds the tab bar holder. On the legacy renderer it also inlines the selected tab's content.
 */
object TileTransformer : (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit {
  override fun invoke(transformerContext: TileToModelHolderTransformerContext,
                      tile: ITile,
                        holders: MutableList<ModelHolder>
  ) {
    // Only "shop_home" preselects a tab from the route. Other screens pass null.
    val tabSlug = when (transformerContext.screenName) {
      "shop_home" -> {
        TabBarViewHolder.resolveTileUid(transformerContext.route)
      }
      else -> null
    }

    when {
      transformerContext.isFlagged -> {
        transformerContext.addDebugTile(holders, tile)
        holders.add(TabBarModelHolder(tile, tabSlug, transformerContext.tileCallback))
      }
      else -> {
        // Unflagged tiles add the bar only at the default vertical position. The content below is
        // still added.
        if (tile.verticalPosition() == CMSTileField.VerticalPosition.Default) {
          transformerContext.addDebugTile(holders, tile)
          holders.add(TabBarModelHolder(tile, tabSlug, transformerContext.tileCallback))
        }
        if (!Config.instance.isTileRendererV2Enabled) {
          // Inline the selected tab's content between start and end markers
          tile.children.takeIf { it.isNotEmpty() }?.let {
            // A null slug gives 0 and an unknown slug gives -1. Both show the first tab.
            val tileIndex = tabSlug?.let { slug ->
              it.indexOfFirst { it.uid == slug }
            } ?: 0
            holders.add(TileModelHolder(tile,
              sort = TileType.InternalContentMarker)
                .also { marker -> marker.withOwnerContext(tile, true) })
            for (childTile in it[if (tileIndex != -1) tileIndex else 0].children.asSequence().filter {
              transformerContext.hasTile(it)
            }.filter(ITile::hasValidOrNullInvokedRoute)) {
              // Each child uses the transformer registered for its type, so nested tiles expand
              // recursively.
              transformerContext.transformerRegistry[childTile.type]
                .invoke(transformerContext, childTile, holders)
            }
            holders.add(TileModelHolder(tile,
              sort = TileType.InternalContentMarker)
                .also { marker -> marker.withOwnerContext(tile, false) })
          }
        }
      }
    }
  }
}
