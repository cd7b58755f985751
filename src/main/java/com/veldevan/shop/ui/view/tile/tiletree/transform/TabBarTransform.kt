/*
 * Rebuilds a tile tree's top-level list so tab pickers show their content inline. Each tile is
 * copied in order. After a tab picker tile come its chosen tab's children between a start and an
 * end marker. After a gift guide tab bar come the children of all its tabs. The result is a new
 * tree that keeps the old slug, label and update time.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.view.tile.createContentMarker
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

class TabBarTransform(
    private val selectedTabProvider: SelectedTabProvider
) : TileTreeTransform {

    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? = null

    override fun transformTree(tree: TileTree): TileTree {
        val tiles = ArrayList<TileTree.Tile>()

        tree.tiles.forEach { tile ->
            tiles.add(tile)

            when (tile.tileType) {
                TileType.TabBar,
                TileType.TabBarFilter,
                TileType.FootwearShoeSelector -> {
                    // Tab picker tile: the selected tab's children go between a start and an end marker
                    val selectedIndex = selectedTabProvider.getSelectedIndex(tile)
                    val selectedTabId = selectedTabProvider.getSelectedTabId(tile)
                    tiles.add(tile.createContentMarker(true))
                    // A negative index means look up by id and fall back to the first tab, so
                    // index -1 with no matching id picks tab 0, while index 5 with three tabs
                    // finds no tab and adds only the two markers.
                    val selectedTab = if (selectedIndex < 0) {
                        tile.childTileList.firstOrNull { it.uid == selectedTabId }
                            ?: tile.childTileList.firstOrNull()
                    } else {
                        tile.childTileList.getOrNull(selectedIndex)
                    }
                    if (selectedTab != null) {
                        AppHelpers.disallowPreCache(tile)
                        tiles.addAll(selectedTab.childTileList)
                    }
                    tiles.add(tile.createContentMarker(false))
                }

                TileType.GiftGuideTabBar -> {
                    // Flatten the children of every tab
                    tile.childTileList.asSequence()
                        .map(TileTree.Tile::childTileList)
                        .forEach { tiles.addAll(it) }
                }

                else -> {}
            }
        }

        return TileTree(tree.slug, tree.label, tiles, tree.updatedAt)
    }
}
