package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Flattens invisible tile type containers by replacing each invisible container with its
 * children.
 * Strategy:
 *  - [X] Base case: Tile (of any type): Return the tile, its children will be handled recursively
 *  - [X] Container Case: Replace an invisible container with its children, recursively resolving
 *      the child tiles that may themselves be containers or tiles
 */
class ReplaceInvisibleContainersTransform : TileTreeTransform {
    private fun replaceInvisibleContainers(tiles: List<TileTree.Tile>): List<TileTree.Tile> {
        val returnedList = mutableListOf<TileTree.Tile>()
        tiles.forEach { tile ->
            // Recursively transform child tiles
            val children = replaceInvisibleContainers(tile.childTileList)

            val type = tile.tileType
            // The container tile itself is dropped, and only its children take its place, in
            // order. An empty invisible container leaves nothing behind.
            if (type != null && type in TileType.invisibleContainerTypes()) {
                // Replace invisible container with its children
                returnedList.addAll(children)
            } else {
                // Otherwise, update child tiles and append current tile to result list
                tile.childTileList = children
                // Visible containers and tiles with an unresolved type are kept with their
                // flattened children.
                returnedList.add(tile)
            }
        }
        return returnedList
    }

    override fun transformTree(tree: TileTree) = TileTree(
        tree.slug,
        tree.label,
        replaceInvisibleContainers(tree.tiles),
        updatedAt = tree.updatedAt
    )

    /**
     * All work happens in transformTree; this always returns null.
     */
    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? = null
}
