/*
 * Defines the image view type, taken from the ordinal of TileType.InternalImage.
 */
package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.model.TileType

internal val viewType: Int = TileType.InternalImage.ordinal
