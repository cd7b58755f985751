/*
 * Defines a tile tree transform. Implementations supply filterTile, which returns the tile to keep
 * or null to drop it. Tree, tile list, child list and context handling default to AppHelpers calls
 * that receive this transform.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.ui.view.tile.ContextProvider
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

interface TileTreeTransform {

    fun transformTiles(
        transform: TileTreeTransform,
        tiles: List<TileTree.Tile>
    ): List<TileTree.Tile> = AppHelpers.transformTiles(this, transform, tiles)

    fun filterTile(tile: TileTree.Tile): TileTree.Tile?

    fun transformTree(tree: TileTree): TileTree = AppHelpers.transformTree(this, tree)

    fun transformChildTiles(
        transform: TileTreeTransform,
        tiles: List<TileTree.Tile>
    ): List<TileTree.Tile> = AppHelpers.transformChildTiles(this, transform, tiles)

    fun applyContext(provider: ContextProvider?, tiles: List<TileTree.Tile>) {
        AppHelpers.applyContext(this, provider, tiles)
    }
}
