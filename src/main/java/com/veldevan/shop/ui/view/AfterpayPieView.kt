/*
 * Draws a pie marker whose slice comes from the first AfterpayPie attribute, which is read once at
 * construction and is 0 when absent. onDraw paints a black ring, then a black slice, then white
 * over the remainder. The value is used directly as the slice's sweep in degrees.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import com.veldevan.shop.R

class AfterpayPieView : View {
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The circle is inset 10 px from each side of a square the size of
     * standard_circular_icon_size. It is fixed at construction rather than taken from the measured
     * size.
     */
    private val arcBounds: RectF = RectF(10F, 10F, resources.getDimensionPixelSize(R.dimen.standard_circular_icon_size) - 10F, resources.getDimensionPixelSize(R.dimen.standard_circular_icon_size) - 10F)
    private var percent: Int = 0

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, attributeSetId: Int) : super(context, attrs, attributeSetId) {
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.AfterpayPie, 0, 0)
        percent = typedArray.getInt(0, 0)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Black outline and filled slice from 12 o'clock, the rest of the circle in white.
        strokePaint.style = Paint.Style.STROKE
        strokePaint.strokeWidth = resources.getDimensionPixelSize(R.dimen.standard_circular_icon_stroke).toFloat()
        strokePaint.color = Color.BLACK
        canvas.drawArc(arcBounds, 0F, 360F, true, strokePaint)
        strokePaint.style = Paint.Style.FILL
        canvas.drawArc(arcBounds, -90F, percent.toFloat(), true, strokePaint)
        strokePaint.color = Color.WHITE
        // Starts where the black slice ended and sweeps the rest. With a value of 90, black covers
        // -90 to 0 and white sweeps 270 degrees from 0.
        canvas.drawArc(arcBounds, 270F-360F+percent, 360F-percent.toFloat(), true, strokePaint)
    }
}
