package com.veldevan.shop.ui.view.tile

import androidx.annotation.DimenRes
import com.veldevan.shop.ui.adapter.ModelHolder

/** Model for TitleSubtitle tile. */
class TitleSubtitleModelHolder(
    override val type: Int,
    val title: String?,
    val subtitle: String?,
    @DimenRes val horizontalMarginResourceId: Int
) : ModelHolder
