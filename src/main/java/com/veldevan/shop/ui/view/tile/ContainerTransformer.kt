/*
 * Appends a container tile's children to the target list as model holders. Proxies are replaced by
 * their wrapped tiles, and the result is filtered and transformed by the context.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.Tile
import com.veldevan.shop.model.TileProxy
import com.veldevan.shop.ui.adapter.ModelHolder

val containerTransformer:
        (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit =
    { context: TileToModelHolderTransformerContext, tile: ITile, targetList: MutableList<ModelHolder> ->
        targetList.addAll(
            context.transformToModelHolders(context.filterTiles(tile.children.map {
                // Unwrapping happens before filtering, so the filter sees the real tile.
                when (it) {
                    is TileProxy -> it.tile
                    else -> it
                }
            }).asSequence())
        )
    }
