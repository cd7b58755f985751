/*
 * Caches values computed from one tile, per key. getValue runs the getter only the first time a
 * key is asked for, and get returns only values already cached.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

class DefaultCacheProvider(private val tile: ITile) :
        CacheProvider {

    private val cache = mutableMapOf<String, Any?>()

    override fun <T> getValue(key: String, getter: ITile.() -> T): T? {
        // The check is on key presence, so a null result is cached as well and the getter never
        // runs twice for a key.
        return if (!cache.contains(key)) {
            getter(tile).also {
                cache[key] = it
            }
        } else {
            cache[key] as? T?
        }
    }

    override fun <T> get(key: String): T? {
        return cache[key] as? T?
    }
}
