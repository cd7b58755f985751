package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelHolder

class TileToModelHolderTransformerRegistry(
    private val defaultTransformer:
        (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit,
) : ITileToModelHolderTransformerRegistry {

    /**
     * Handlers are keyed by enum ordinal, not by the enum value itself.
     */
    private val transformersByType = HashMap<Int,
        (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit
        >()

    override fun transformerFor(type: TileType?):
        (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit {

        // A null tile type, or a type with no registered handler, falls back to the default
        // transformer.
        return if (type != null)
            transformersByType[type.ordinal]
                ?: defaultTransformer

        else defaultTransformer

    }

    override fun transform(context: TileToModelHolderTransformerContext, tile: ITile, targetList: MutableList<ModelHolder>) {

        // Dispatch uses tile.tileType. For a TileModelHolder with V2 disabled, that value may come
        // from the cache.
        val transform = transformerFor(tile.tileType)

        return transform(context, tile, targetList)
    }

    fun register(
        tileType: TileType,
        transformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit
    ) {
        // Registering the same type again replaces the earlier handler.
        transformersByType[tileType.ordinal] = transformer
    }

    fun registerAll(
        tileTypes: Array<TileType>,
        transformer: (TileToModelHolderTransformerContext, ITile, MutableList<ModelHolder>) -> Unit
    ) {

        // An empty array registers nothing. Later types overwrite any handlers already set for
        // them.
        for (type in tileTypes) {
            transformersByType[type.ordinal] = transformer
        }
    }
}
