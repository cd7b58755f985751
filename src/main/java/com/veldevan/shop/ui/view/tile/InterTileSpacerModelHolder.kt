package com.veldevan.shop.ui.view.tile

import com.veldevan.shop.R

/**
 * [SpacerModelHolder] inserted between tiles.
 */
class InterTileSpacerModelHolder : SpacerModelHolder(R.dimen.inter_tiles_spacer)
