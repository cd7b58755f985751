/*
 * Contract for keyed value lookup, with an optional getter evaluated on a tile.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile

interface CacheProvider {

    fun <T : Any?> getValue(key: String, getter: ITile.() -> T): T?

    operator fun <T : Any?> get(key: String): T?
}
