package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.ui.IPrecacheRegistry
import com.veldevan.shop.ui.view.tile.CachingTile
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * A tile tree transform that has the side effect of precaching tiles through the callbacks
 * registered for their tile types
 */
class PrecacheTransform(
    private val precacheRegistry: IPrecacheRegistry<(CachingTile) -> Unit>,
) : TileTreeTransform {
    private var precacheCount = 0

    /**
     * Walks depth first, parent before children.
     */
    private fun precacheTileRecursive(
        tile: TileTree.Tile,
        indent: Int,
    ): TileTree.Tile {
        // Skip if tile should be skipped
        if (tile.getContextValue<Boolean>(ContextProvider.ContextKey.DisallowPreCache) == true) {
            // Returning here also skips the whole subtree, so no child of a disallowed tile is
            // precached.
            return tile
        }

        // A tile with no resolved type is looked up under -1.
        val tileTypeOrdinal = tile.tileType?.ordinal ?: -1
        precacheRegistry.get(tileTypeOrdinal)?.let { callback ->
            // Execute the callback to cache the tile
            callback.invoke(tile)
            // Counts only tiles that had a registered callback.
            precacheCount++
        }

        // Recursively cache child tiles
        tile.childTileList.forEach { childTile ->
            precacheTileRecursive(childTile, indent + 4)
        }

        return tile
    }

    /**
     * Precaches the tile and its subtree, and returns it unchanged.
     */
    override fun filterTile(tile: TileTree.Tile): TileTree.Tile {
        precacheTileRecursive(tile, 0)
        return tile
    }

    override fun transformTree(tree: TileTree): TileTree {
        // The count is reset for each tree, so it covers one tree only.
        precacheCount = 0
        System.nanoTime()

        tree.tiles.forEach { tile ->
            precacheTileRecursive(tile, 0)
        }

        return tree
    }
}
