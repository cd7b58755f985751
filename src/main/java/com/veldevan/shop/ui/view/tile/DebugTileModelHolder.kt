/*
 * Wraps a tile for the internal debug list and keeps the fragment that the debug route is opened
 * from. It reports the InternalDebug ordinal as both its view type and its registry id.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.ITile
import com.veldevan.shop.model.TileType
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.fragment.BaseTileViewFragment

/**
 * DebugTileViewHolder's factory uses the same value, so this holder and that factory match.
 */
internal val internalDebugType = TileType.InternalDebug.ordinal

// ----------------------------------------------------
// Tile Model Holder
// ----------------------------------------------------

class DebugTileModelHolder(
        tile: ITile,
        val fragment: BaseTileViewFragment<*>,
        callback: (ModelViewHolder<TileModelHolder>, TileModelHolder) -> Unit
) : TileModelHolder(tile, callback) {

    override val type: Int = internalDebugType

    override val registryId: Int = internalDebugType
}
