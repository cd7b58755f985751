/*
 * Maps tile types to the action lambdas that performAction runs for a tile holder. Handlers are
 * filled in through registerHandler and registerHandlers before use. performAction then looks up
 * the holder's registryId against the same ordinal keys.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder

/**
 * Implementation of [ITileActionRegistry].
 */
internal class TileActionRegistry : ITileActionRegistry {
    /**
     * Keys are TileType ordinals, and registering the same type again replaces the earlier
     * handler.
     */
    private val handlers: HashMap<Int, (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit> =
        HashMap()
    /**
     * Read once at construction, so a later config change does not affect this instance.
     */
    private val debugEnabled = Config.instance.isTileDebugEnabled

    override fun performAction(
        viewHolder: ModelViewHolder<TileModelHolder>,
        modelHolder: TileModelHolder,
        tileViewContext: TileActionContext
    ) {
        // An unregistered type runs UnknownTileViewHolder's action in debug mode and does nothing
        // otherwise.
        val handler = handlers[modelHolder.registryId] ?: if (debugEnabled) {
            UnknownTileViewHolder.tileAction
        } else {
            null
        }

        handler?.invoke(viewHolder, modelHolder, tileViewContext)
    }

    /**
     * Attaches a single tile type to a handler.
     */
    fun registerHandler(
        tileType: TileType,
        handler: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit
    ) {
        handlers[tileType.ordinal] = handler
    }

    /**
     * Attaches a batch of tile types to a handler.
     */
    fun registerHandlers(
        tileTypes: Array<TileType>,
        handler: (ModelViewHolder<TileModelHolder>, TileModelHolder, TileActionContext) -> Unit
    ) {
        tileTypes.forEach { handlers[it.ordinal] = handler }
    }
}
