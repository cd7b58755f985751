/*
 * Holds the options that ImageView.loadImage reads when it loads an image.
 */
package com.veldevan.shop.util

import android.graphics.drawable.Drawable

class ImageConfig(
    val placeholderDrawable: Drawable?,
    val hasFixedSize: Boolean,
    val waitForLayout: Boolean,
)
