/*
 * Dims the whole view except a rectangular cutout and strokes L-shaped marks at the cutout's four
 * corners. setRect stores the cutout in d, sets the corner length and schedules a redraw. onDraw
 * reads d, fills the canvas, draws the cutout with the g transfer mode, then for each corner
 * positions the shared RectF e and draws two lines from it. Nothing is drawn while d is null.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

import com.getbouncer.cardscan.base.w
import com.selviren.mobile.R
import com.selviren.mobile.sdk.a.params.codec.DensityUtils

internal class KlarnaCardScanOverlay(context: Context, attrs: AttributeSet?) : w(context, attrs) {

    private val strokeWidthDp = 6

    val fillPaint =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = Color.BLACK
                style = Paint.Style.FILL
                // Alpha runs from 0 to 255, so 192 makes the fill about 75 percent opaque.
                alpha = 192
            }

    private var cornerLength = 0

    val strokePaint =
            Paint().apply {
                color = context.resources.getColor(R.color.klarna_cardscan_background)
                style = Paint.Style.STROKE
                strokeWidth = 0.5f * DensityUtils.dpToPx(strokeWidthDp)
            }

    init {
        // Renders this view in software into its own layer, where onDraw's fills and transfer
        // modes are applied.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        d?.let { scanCutout ->
            // Fill in the area around the scan cutout box
            fillPaint.xfermode = null
            canvas.drawPaint(fillPaint)
            // g stays on fillPaint after this frame, which is why the mode is cleared before the
            // full-canvas fill above.
            fillPaint.xfermode = g
            canvas.drawRect(scanCutout, fillPaint)

            // Draw corner edges
            val offset = DensityUtils.dpToPx(strokeWidthDp) * 0.25f
            // offset is a quarter of the dp base, which equals half the stroke width, so each leg
            // overshoots its corner by the butt-cap gap and the two legs meet squarely;
            // strokeOffset moves the marks 1 dp outside the cutout.
            val strokeOffset = DensityUtils.dpToPx(1)

            // Top left
            val strokeLeft = scanCutout.left - strokeOffset
            val strokeTop = scanCutout.top - strokeOffset
            // For example, with strokeOffset 2, cornerLength 40 and a cutout whose top-left is
            // (100, 200), e spans (98, 198) to (138, 238).
            e.apply {
                left = strokeLeft
                top = strokeTop
                right = strokeLeft + cornerLength
                bottom = strokeTop + cornerLength
            }
            canvas.drawLine(e.left, e.bottom, e.left, e.top - offset, strokePaint)
            canvas.drawLine(e.right, e.top, e.left - offset, e.top, strokePaint)

            // Top right
            val strokeRight = scanCutout.right + strokeOffset
            val strokeTop2 = scanCutout.top - strokeOffset
            e.apply {
                left = strokeRight - cornerLength
                top = strokeTop2
                right = strokeRight
                bottom = strokeTop2 + cornerLength
            }
            canvas.drawLine(e.right, e.bottom, e.right, e.top - offset, strokePaint)
            canvas.drawLine(e.right + offset, e.top, e.left, e.top, strokePaint)

            // Bottom right
            val strokeRight2 = scanCutout.right + strokeOffset
            val strokeBottom = scanCutout.bottom + strokeOffset
            e.apply {
                left = strokeRight2 - cornerLength
                top = strokeBottom - cornerLength
                right = strokeRight2
                bottom = strokeBottom
            }
            canvas.drawLine(e.right, e.bottom + offset, e.right, e.top, strokePaint)
            canvas.drawLine(e.right + offset, e.bottom, e.left, e.bottom, strokePaint)

            // Bottom left
            val strokeLeft2 = scanCutout.left - strokeOffset
            val strokeBottom2 = scanCutout.bottom + strokeOffset
            e.apply {
                left = strokeLeft2
                top = strokeBottom2 - cornerLength
                right = strokeLeft2 + cornerLength
                bottom = strokeBottom2
            }
            canvas.drawLine(e.left, e.bottom + offset, e.left, e.top, strokePaint)
            canvas.drawLine(e.right, e.bottom, e.left - offset, e.bottom, strokePaint)
        }
    }

    override fun setRect(rect: RectF, lineLength: Int) {
        d = rect
        cornerLength = DensityUtils.dpToPx(20)
        // postInvalidate only schedules a redraw, so setRect may be called off the UI thread; the
        // corner length is always 20 dp.
        postInvalidate()
    }

    private var viewCache: HashMap<Int, View?>? = null

    fun clearViewCache() {
        viewCache?.clear()
    }

    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null result is not kept as a hit, so a missing id is searched again on every call.
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }
}
