/*
 * Drops container-type tiles left without children, working bottom-up so that a container whose
 * only children were empty containers is removed too. transformTree rebuilds the tree with the
 * pruned tiles and keeps slug, label and updatedAt.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Removes all childless tile type containers
 */
class RemoveEmptyContainersTransform : TileTreeTransform {
    private fun removeEmptyContainers(tiles: List<TileTree.Tile>): List<TileTree.Tile> {
        val returnedList = mutableListOf<TileTree.Tile>()
        tiles.forEach { tile ->
            // Recursively transform child tiles
            tile.childTileList = removeEmptyContainers(tile.childTileList)
            val type = tile.tileType
            if (type != null && type in TileType.containerTypes() && tile.childTileList.isEmpty()) {
                return@forEach
            }
            returnedList.add(tile)
        }
        return returnedList
    }

    override fun transformTree(tree: TileTree) = TileTree(
        tree.slug,
        tree.label,
        removeEmptyContainers(tree.tiles),
        updatedAt = tree.updatedAt
    )

    /**
     * Returns null for every tile; pruning happens only through transformTree.
     */
    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? = null
}
