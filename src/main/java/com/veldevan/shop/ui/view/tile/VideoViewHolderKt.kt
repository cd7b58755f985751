package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.TileType

// View type of internal video tiles; TileType is initialized before the value is set
private val internalVideoType: Int = run {
    TileType.InternalVideo
    273
}

/**
 * Always returns 273, computed once when the file is initialized.
 */
fun getInternalVideoType() = internalVideoType
