/*
 * A text span that applies a given typeface and, when one has been set, a text size in pixels,
 * both while text is measured and while it is drawn. setTextSize converts the size to pixels once
 * and stores it. applyStyle then reads the stored size and builds the typeface on every measure
 * and draw pass, using the same paint it changes.
 */
package com.selviren.mobile.sdk.ui.style

import android.content.Context
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.MetricAffectingSpan
import android.util.TypedValue

/**
 * Style the text with the passed font(in case the typeface is null it still gets the default font so we can set the other items as well).
 */
class CustomTypefaceSpan(
    /**
     * The font
     */
    private val typeface: Typeface?
) : MetricAffectingSpan() {

    /**
     * The text size to size the text with.
     */
    private var textSize: Float? = null

    /**
     * Update the paint with the new settings(font family, size)
     *
     * @param paint the paint to update
     */
    private fun applyStyle(paint: TextPaint?) {
        paint?.run {
            // Inside run, typeface is the paint's own typeface, so its bold or italic style
            // carries over; no typeface means style 0.
            val oldStyle = typeface?.style ?: 0
            val newStyle = oldStyle
            // A null span typeface gives the default family with that style, so the text size can
            // still be applied.
            val newType = Typeface.create(this@CustomTypefaceSpan.typeface, newStyle)
            // With no size set, the paint keeps its current text size.
            this@CustomTypefaceSpan.textSize?.run {
                // Inside this run block, this is the stored Float, so setTextSize is the paint's
                // own method and receives the pixel value.
                setTextSize(this)
            }
            // The new typeface is assigned last, after the old style has been read from the paint;
            // assigning it earlier would make the style read return the new typeface's style.
            typeface = newType
        }
    }

    /**
     * Set the text size to apply given the unit and text size in the unit and the display metrics of the context.
     *
     * @param context the context used to get the display metrics
     * @param unit one of the TypedValue.COMPLEX_UNIT_*
     * @param textSize the text size to size the text with.
     */
    fun setTextSize(context: Context, unit: Int, textSize: Float) {
        // For example, 16 with COMPLEX_UNIT_SP and a scaledDensity of 2 stores 32 pixels.
        this.textSize = TypedValue.applyDimension(unit, textSize, context.resources.displayMetrics)
    }

    /**
     * Drawing passes a nullable paint. When it is null, applyStyle does nothing.
     */
    override fun updateDrawState(textPaint: TextPaint?) {
        applyStyle(textPaint)
    }

    /**
     * Measuring and drawing use the same style, so the measured width matches the drawn text.
     */
    override fun updateMeasureState(textPaint: TextPaint) {
        applyStyle(textPaint)
    }
}
