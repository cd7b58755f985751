/*
 * Caches values per tile type, keyed by each type's ordinal, so get and isCached expect ordinals.
 * A repeated put overwrites the earlier value.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.IPrecacheRegistry

internal class PrecacheRegistry<T> : IPrecacheRegistry<T> {
    private val map = HashMap<Int, T>()

    fun put(tileType: TileType, value: T) {
        map[tileType.ordinal] = value
    }

    /**
     * value follows the vararg, so it must be passed by name.
     */
    fun putAll(vararg tileTypes: TileType, value: T) {
        for (tileType in tileTypes) put(tileType, value)
    }

    override fun get(type: Int) = map[type]

    override fun isCached(type: Int) = map.containsKey(type)
}
