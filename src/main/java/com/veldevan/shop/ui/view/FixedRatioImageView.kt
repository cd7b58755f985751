/*
 * Measures an image view so that its height follows from its width and a settable aspect ratio. A
 * null ratio falls back to normal measuring. Otherwise, onMeasure chooses a width, derives the
 * height from it and measures again with that height fixed.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.veldevan.shop.ui.AspectRatio
import kotlin.math.roundToInt

class FixedRatioImageView : AppCompatImageView {

    /**
     * Starts at 4 by 3; setting null turns off ratio sizing.
     */
    private var aspectRatio: AspectRatio? = DEFAULT_RATIO

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int) : super(context, attrs, attributeSetId)

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val ratio = aspectRatio
        if (ratio == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            return
        }
        // This first pass only supplies the natural measured width, which is used when the parent
        // leaves the width unspecified.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var w: Int = measuredWidth
        val widthMode = View.MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = View.MeasureSpec.getSize(widthMeasureSpec)
        // AT_MOST limits the natural width to the parent's limit, EXACTLY takes the parent's size,
        // and UNSPECIFIED keeps the natural width.
        w = when (widthMode) {
            View.MeasureSpec.AT_MOST -> Math.min(w, widthSize)
            View.MeasureSpec.EXACTLY -> widthSize
            else -> w
        }
        // For example, a width of 300 and a ratio.ratio of 1.5 give a height of 200.
        val h: Int = (w / ratio.ratio).roundToInt()
        setMeasuredDimension(w, h)
        // Measuring again with an EXACTLY height makes the superclass lay out its image at the
        // derived height.
        val newHeightSpec = View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY)
        super.onMeasure(widthMeasureSpec, newHeightSpec)
    }

    fun setAspectRatio(aspectRatio: AspectRatio?) {
        this.aspectRatio = aspectRatio
    }

    companion object {
        private val DEFAULT_RATIO = AspectRatio(4, 3)
    }
}
