package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.DataObjectFilter
import com.veldevan.shop.model.TilePropertyAlias
import com.veldevan.shop.ui.view.tile.tiletree.TileTree

/**
 * A tile tree transform that renames tile properties based on a given context
 */
class RenameTilePropertyTransform(contextBearer: DataObject) : TileTreeTransform {
    /**
     * Aliases are read once at construction; later changes to contextBearer are not seen.
     */
    private val aliases: List<TilePropertyAlias> =
        TilePropertyAlias(contextBearer).findAll<TilePropertyAlias>(DataObjectFilter())

    override fun filterTile(tile: TileTree.Tile) = tile.apply {
        // Aliases apply in list order, so a later alias sees keys copied by an earlier one.
        aliases.forEach { alias ->
            val oldKey = alias.getOldTilePropertyKey() ?: return@forEach
            val newKey = alias.getNewTilePropertyKey() ?: return@forEach
            val newValue = properties[newKey]

            // Copy the new key's value to the old key if the old key is missing
            if (!properties.containsKey(oldKey) && newValue != null) {
                // Existing values are never overwritten. Example: {new: "x"} becomes {new: "x",
                // old: "x"}.
                properties[oldKey] = newValue
            }

            // Similarly, copy the old key's value to the new key if the new key is missing
            val oldValue = properties[oldKey]
            // oldValue is read after the copy above. If that copy ran, newKey already exists and
            // this step does nothing.
            if (!properties.containsKey(newKey) && oldValue != null) {
                properties[newKey] = oldValue
            }
        }
    }
}
