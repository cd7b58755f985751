package com.veldevan.shop.ui.view.tile.tiletree.loader

import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Stub loader whose `loadTree` always throws a `NullPointerException`.
 */
class StaticTileTreeLoader : TileTreeLoader {

    /**
     * @see TileTreeLoader.loadTree
     */
    override fun loadTree(slug: String, isActive: () -> Boolean): TileTree {
        // The non-null return type is never met; every call ends here.
        throw NullPointerException()
    }
}
