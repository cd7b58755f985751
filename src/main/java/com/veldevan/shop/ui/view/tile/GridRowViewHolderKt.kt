package com.veldevan.shop.ui.view.tile

/** View type of [com.veldevan.shop.model.TileType.InternalGridRow] rows. */
public val gridRowType: Int =
    274
