package com.veldevan.shop.ui.view.tile

import androidx.annotation.DimenRes

import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * Insert a spacer between tiles. The spacing is specified as dimensions (see [SpacerViewHolder]).
 */
open class SpacerModelHolder(
    @DimenRes val heightDimenResId: Int
) : ModelHolder {
    /**
     * Every spacer shares one view type, so their view holders are interchangeable.
     */
    override val type: Int = spacerViewType
}
