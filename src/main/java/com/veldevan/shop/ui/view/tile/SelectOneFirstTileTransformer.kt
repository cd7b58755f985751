package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.hasValidOrNullInvokedRoute
import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * 1. Loop over the filtered children and keep those the context still has and whose invoked route is valid or null.
 * 2) Choose the first tile from the list.
 */
val SelectFirstTileTransformer: (
    context: TileToModelHolderTransformerContext,
    tile: ITile,
    targetList: MutableList<ModelHolder>
) -> Unit = { context, tile, targetList ->
    tile.filterChildren(context.tagEvaluatorChain)
        .asSequence()
        .filter(context::hasTile)
        .filter(ITile::hasValidOrNullInvokedRoute)
        .firstOrNull()
        ?.also { firstTile ->
            if (context.isDebugEnabled) {
                // Debug mode puts a spacer and the parent's debug tile before the chosen child;
                // both are skipped when no child survives.
                targetList.add(InterTileSpacerModelHolder())
                context.addDebugTile(targetList, tile)
            }
            // The lazy sequence stops filtering at the first match.
            targetList.addAll(context.transformToModelHolders(sequenceOf(firstTile)))
        }
        // else nothing is added.
}
