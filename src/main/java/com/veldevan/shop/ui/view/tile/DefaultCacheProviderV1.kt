/*
 * Caches values computed from one tile, per key, like DefaultCacheProvider. The difference is that
 * null getter results are never stored.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

class DefaultCacheProviderV1(private val tile: ITile) :
        CacheProvider {

    private val cache = mutableMapOf<String, Any?>()

    override fun <T> getValue(key: String, getter: ITile.() -> T): T? {
        return if (!cache.contains(key)) {
            // The ?. call skips storing null, so a getter that returns null runs again on every
            // getValue call with that key.
            getter(tile)?.also {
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
