package com.veldevan.shop.ui.view.tile.tiletree.transform

import androidx.viewbinding.ViewBinding
import com.veldevan.shop.model.Config
import com.veldevan.shop.ui.fragment.BaseTileViewFragment
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Keeps only the top-level tiles that the renderer can show, or all of them when tile
 * debugging is enabled.
 */
class RenderableTilesTreeTransform(private val renderer: BaseTileViewFragment<out ViewBinding>) : TileTreeTransform {
    override fun transformTree(tree: TileTree): TileTree {
        // Only top-level tiles are filtered; children are kept as they are. With tile debugging
        // enabled, every tile passes.
        val visibleTiles = tree.tiles.filter { tile ->
            val isVisible =
                renderer.isViewHolderTile(tile) ||
                        Config.instance.isTileDebugEnabled()
            isVisible
        }
        return TileTree(tree.slug, tree.label, visibleTiles, updatedAt = tree.updatedAt)
    }

    /**
     * All work happens in transformTree; this always returns null.
     */
    override fun filterTile(tile: TileTree.Tile): TileTree.Tile? = null
}
