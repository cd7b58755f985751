/*
 * Drawable that paints a solid background color and an icon centered in its bounds, at a size
 * fixed in init from a dimension resource. draw only positions the already scaled icon. Alpha and
 * color filters are ignored, and the drawable reports itself opaque.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources

class CenteredIconDrawable(
        context: Context,
        @DimenRes private val iconSizeId: Int,
        @DrawableRes private val iconId: Int,
        @ColorRes private val backgroundColorId: Int
) : Drawable() {

    private val backgroundColor: Int = context.getColor(backgroundColorId)
    private val iconBounds = Rect()
    private val iconSizePx = context.resources.getDimensionPixelSize(iconSizeId)
    private val icon = AppCompatResources.getDrawable(context, iconId)
    private val iconWidth = icon?.intrinsicWidth ?: 0
    private val iconHeight = icon?.intrinsicHeight ?: 0
    private val scaledWidth: Int
    private val scaledHeight: Int

    override fun setAlpha(alpha: Int) {
        // do nothing
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        // do nothing
    }

    @Suppress("OverridingDeprecatedMember")
    @Deprecated(
            message = "Deprecated in Java",
            replaceWith = ReplaceWith("PixelFormat.OPAQUE", "android.graphics.PixelFormat")
    )
    override fun getOpacity(): Int = PixelFormat.OPAQUE

    override fun draw(canvas: Canvas) {
        canvas.drawColor(backgroundColor)
        if (icon != null) {
            val bounds = bounds

            // Centers by splitting the spare space: bounds 0..100 and scaledWidth 32 give left 34
            // and right 66.
            iconBounds.left = bounds.left + (bounds.width() - scaledWidth) / 2
            iconBounds.right = iconBounds.left + scaledWidth

            iconBounds.top = bounds.top + (bounds.height() - scaledHeight) / 2
            iconBounds.bottom = iconBounds.top + scaledHeight

            icon.bounds = iconBounds
            icon.draw(canvas)
        }
    }

    /**
     * Runs after the properties above, so the icon's intrinsic size has already been read. Integer
     * division truncates. For example, a 48x24 icon at 32 px becomes 32x16, and a square icon
     * takes the else branch.
     */
    init {
        // Fits the longer side of the icon to the requested size, keeping its aspect ratio.
        if (iconWidth > iconHeight) {
            scaledWidth = iconSizePx
            scaledHeight = iconSizePx * iconHeight / iconWidth
        } else {
            scaledHeight = iconSizePx
            scaledWidth = iconSizePx * iconWidth / iconHeight
        }
    }
}
