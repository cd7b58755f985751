/*
 * Holds what is needed to show one image row: its URL, an optional aspect ratio, a scale type and
 * a margin resource.
 */
package com.veldevan.shop.ui.view.tile

import android.widget.ImageView
import com.veldevan.shop.ui.AspectRatio
import com.veldevan.shop.ui.adapter.ModelHolder

@Suppress("unused")
open class ImageModelHolder(
        val imageUrl: String,
        val aspectRatio: AspectRatio? = null,
        val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP,
        // dimension resource used as horizontal margin, 0 for none
        val placeholderResId: Int = 2131165791)
    : ModelHolder {

    /**
     * This is the same value the ImageViewHolder factory reports, which lets the adapter pair this
     * model with that holder.
     */
    override val type: Int = viewType

}
