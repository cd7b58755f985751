/*
 * Holds view holder factories keyed by tile type value and delegates all map operations to
 * backingMap except containsKey and get. In tile debug mode those two report every key as present
 * and supply an UnknownTileViewHolder factory for any key with no entry. reset re-reads the debug
 * flag from Config.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ITile
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.ViewHolderFactory

class TileFactoryRegistry(
    private val backingMap: MutableMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>>
) : ITileFactoryRegistry, MutableMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>> by backingMap {
    companion object {
        /**
         * Map of the default registered factories.
         */
        @Suppress("UNCHECKED_CAST")
        val defaultFactories: Map<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>> =
            com.veldevan.shop.ui.view.tile.factories.associateTo(
                HashMap<Int, ViewHolderFactory<ModelViewHolder<ModelHolder>>>()
            ) {
                // If two factories share a type, the later one in the list wins.
                it.type to it as ViewHolderFactory<ModelViewHolder<ModelHolder>>
            }
    }

    private var debugEnabled = Config.instance.isTileDebugEnabled

    override fun containsKey(key: Int): Boolean = backingMap.containsKey(key) || debugEnabled

    override fun get(key: Int): ViewHolderFactory<ModelViewHolder<ModelHolder>>? = backingMap[key] ?: if (debugEnabled) {
        @Suppress("UNCHECKED_CAST")
        (UnknownTileViewHolder.createViewHolderFactory(key) as ViewHolderFactory<ModelViewHolder<ModelHolder>>)
    } else {
        null
    }

    override fun reset() {
        debugEnabled = Config.instance.isTileDebugEnabled
    }

    /**
     * Checks backingMap only and ignores the debug fallback. A tile whose type2 is null looks up
     * ordinal -1, so it is handled only if -1 has an entry.
     */
    override fun canHandle(tile: ITile): Boolean {
        return backingMap.containsKey(tile.getTileTypeOrdinal())
    }
}
