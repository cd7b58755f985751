/*
 * Title holder whose view type is always titleViewType; appearanceId defaults to 0.
 */
package com.veldevan.shop.ui.view.tile

import androidx.annotation.StyleRes
import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * Model holder for a title.
 */
open class TitleModelHolder(
    val title: CharSequence,
    @StyleRes val appearanceId: Int = 0
): ModelHolder {

    override val type: Int = titleViewType
}
