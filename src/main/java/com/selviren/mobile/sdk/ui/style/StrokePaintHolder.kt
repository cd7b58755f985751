package com.selviren.mobile.sdk.ui.style

import android.graphics.Paint
import android.graphics.Path

/**
 * A holder for the paints used to draw the border on the of the view.
 */
class StrokePaintHolder {

    /**
     * The paint to fill the contents.
     */
    private var fillPaint: Paint? = null

    /**
     * The paint to render the stroke.
     */
    private var strokePaint: Paint? = null

    /**
     * The path of the stroke.
     */
    private val path: Path


    init {
        // The border is fixed at zero width and color, so no stroke paint is created
        val borderWidth = 0f
        val borderColor = 0

        // The path starts empty and nothing here adds to it.
        path = Path()


        // fillPaint is only assigned here, so it stays null.
        fillPaint = null

        // A width of zero or less means no stroke paint; a positive width would give an
        // anti-aliased stroke in borderColor.
        strokePaint = if (borderWidth <= 0) {
            null
        } else Paint().apply {
            style = Paint.Style.STROKE
            isAntiAlias = true
            color = borderColor
            strokeWidth = borderWidth.toFloat()
        }
    }
}
