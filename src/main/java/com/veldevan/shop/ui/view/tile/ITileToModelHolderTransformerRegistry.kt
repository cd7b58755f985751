/*
 * Declares a registry that picks, for each tile type, a function that appends the model holders
 * for one tile to a target list, and the companion supplies ready-made functions. The widget and
 * no-spacing variants add the tile holder, and the no-spacing one adds a debug tile first. The
 * titled and plain variants share one builder that adds a leading spacer, a debug tile, an
 * optional title and then the tile. The order of the appends is the order in the list.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.R
import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelHolder

interface ITileToModelHolderTransformerRegistry {
    fun transformerFor(tileType: TileType?): (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit

    fun transform(context: TileToModelHolderTransformerContext, tile: ITile, targetList: MutableList<ModelHolder>)

    companion object {

        val widgetTileToModelHolderTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = { context, tile, targetList ->
            targetList.add(TileModelHolder(tile, context.tileCallback))
        }

        val titledTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = createTransformer(showTitleModelHolder = true)
        val plainTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = createTransformer(showTitleModelHolder = false)

        // Unlike the builder's output, this adds no leading spacer.
        val noSpacingTransformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = { context, tile, targetList ->
            context.addDebugTile(targetList, tile)
            targetList.add(TileModelHolder(tile, context.tileCallback))
        }

        // A flagged context gets the first_tile_spacing spacer and any other context gets the
        // inter-tile spacer. A title and its spacer are added only when titles are requested and
        // categoryId is neither null nor empty, so a categoryId of "" gives no title.
        private fun createTransformer(showTitleModelHolder: Boolean): (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit = { context, tile, targetList ->
            targetList.add(if (context.isFlagged) SpacerModelHolder(R.dimen.first_tile_spacing) else InterTileSpacerModelHolder())
            context.addDebugTile(targetList, tile)
            val cat = tile.categoryId
            if (showTitleModelHolder && !cat.isNullOrEmpty()) {
                targetList.add(TitleModelHolder(cat))
                targetList.add(SpacerModelHolder(R.dimen.title_spacer))
            }
            targetList.add(TileModelHolder(tile, context.tileCallback))
        }
    }
}
