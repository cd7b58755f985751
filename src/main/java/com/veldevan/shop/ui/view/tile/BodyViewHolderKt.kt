package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.TileType

/**
 * Body tiles use the fixed number below as view type, not this entry's ordinal.
 */
private val type = TileType.InternalBody
// View type of the internal body tile
internal val bodyViewType = 270
