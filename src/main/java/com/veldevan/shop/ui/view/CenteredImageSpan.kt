/*
 * ImageSpan that draws its drawable vertically centered on the text's font ascent and descent. The
 * drawable is held through a weak reference, so draw and getSize reuse it until it is collected
 * and then fetch it again. getSize copies the paint's font metrics, so the image does not change
 * the line height.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.style.ImageSpan
import java.lang.ref.WeakReference

class CenteredImageSpan constructor(context: Context, resourceId: Int) : ImageSpan(context, resourceId) {

    private var drawableRef: WeakReference<Drawable>? = null

    private fun getCachedDrawable(): Drawable {
        var d: Drawable? = drawableRef?.get()
        if (d == null) {
            d = drawable
            drawableRef = WeakReference(d)
        }
        return d
    }

    override fun draw(canvas: Canvas, text: CharSequence?, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val d = getCachedDrawable()
        canvas.save()
        // Centers the drawable vertically against the font's ascent and descent.
        val height = d.intrinsicHeight
        val fontAscent = paint.fontMetricsInt.ascent
        val fontDescent = paint.fontMetricsInt.descent
        // Example: bottom 100, bounds.bottom and height 50, ascent -30 and descent 10 give 100 -
        // 50 + (50 - 40) / 2 = 55.
        val transY = bottom.toFloat() - d.bounds.bottom.toFloat() + (height - (fontDescent - fontAscent)).toFloat() / 2f

        canvas.translate(x, transY)
        d.draw(canvas)
        canvas.restore()
    }

    override fun getSize(paint: Paint, text: CharSequence?, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        val d = getCachedDrawable()
        val rect = d.bounds
        if (fm != null) {
            val fontMetricsInt = paint.fontMetricsInt
            fm.ascent = fontMetricsInt.ascent
            fm.descent = fontMetricsInt.descent
            fm.top = fontMetricsInt.top
            fm.bottom = fontMetricsInt.bottom
        }
        // The width is the right edge of the drawable's bounds.
        return rect.right
    }
}
