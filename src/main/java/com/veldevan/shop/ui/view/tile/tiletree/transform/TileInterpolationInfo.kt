/*
 * Holds one tile's index and relative position index, plus the interpolator identifiers listed for
 * its title, subtitle, call to action and body.
 */
package com.veldevan.shop.ui.view.tile.tiletree.transform

import com.veldevan.shop.ui.view.tile.Interpolator

internal class TileInterpolationInfo(
    val tileIndex: Int,
    val relativePositionIndex: Int,
    val titleIdentifiers: List<Interpolator.Identifier>,
    val subtitleIdentifiers: List<Interpolator.Identifier>,
    val callToActionIdentifiers: List<Interpolator.Identifier>,
    val bodyIdentifiers: List<Interpolator.Identifier>
)
