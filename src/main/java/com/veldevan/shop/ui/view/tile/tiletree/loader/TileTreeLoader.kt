package com.veldevan.shop.ui.view.tile.tiletree.loader

import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Loads a `TileTree` from a collection of persisted tiles contained by
 * a source.
 */
interface TileTreeLoader {

    /**
     * Loads a `TileTree` given for a `slug`.
     *
     * This method will periodically check if `isActive` before doing any
     * non-trivial task. The method should attempt to bail early if
     * deactivated.
     *
     * @param slug A slug which maps to a tree of persisted tiles.
     * @param isActive If this closure returns `false`, the loading of tiles should
     * attempt to bail as early as possible.
     */
    fun loadTree(slug: String, isActive: () -> Boolean): TileTree?
}
