package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.TileType
import com.veldevan.shop.model.TileTypeAlias
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * Resolves the tile type from rawTileType and variant. If that fails, it falls back to aliases,
 * first read from new name to old, then from old name to new.
 */
class RenameTileTypeTransform(contextBearer: DataObject) : TileTreeTransform {
    private val aliases: List<TileTypeAlias> =
        TileTypeAlias(contextBearer).findAll<TileTypeAlias>(DataObjectFilter())

    /**
     * A direct match wins. A failed lookup leaves any existing tileType untouched.
     */
    override fun filterTile(tile: TileTree.Tile) = tile.apply {
        // Attempt to convert type and variant into a valid tile type
        TileType.findTileType(rawTileType, variant)?.let { tileType = it }

        // If the tile type is still null, check if it is an alias of a known type
        if (tileType == null) {
            // The variant must match exactly, including when both are null. The first alias, in
            // list order, whose old type resolves is used.
            for (alias in aliases.filter { alias ->
                alias.newTileType == rawTileType && alias.newVariant == variant
            }) {
                // Aliases without an old type are ignored.
                val oldType = alias.oldTileType ?: continue
                val fallbackType = TileType.findTileType(oldType, alias.oldVariant)
                if (fallbackType != null) {
                    // Found matching alias, use fallback tile type
                    tileType = fallbackType
                    break
                }
            }
        }

        // The reverse direction is tried only if the forward one found nothing.
        if (tileType == null) {
            for (alias in aliases.filter { alias ->
                alias.oldTileType == rawTileType && alias.oldVariant == variant
            }) {
                val newType = alias.newTileType ?: continue
                val fallbackType = TileType.findTileType(newType, alias.newVariant)
                if (fallbackType != null) {
                    // Found matching alias, use fallback tile type
                    tileType = fallbackType
                    break
                }
            }
        }
    }
}
