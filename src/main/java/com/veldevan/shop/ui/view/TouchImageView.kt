/*
 * Draws its drawable through zoomMatrix, which starts as a fit-centre transform and is then
 * changed by pinch scaling and one-finger panning. scale holds the zoom relative to that fitted
 * state and must stay in step with the matrix, because isZoomed reads scale alone. Every scale or
 * pan step goes through keepInBounds. Whenever scale is back at 1, resetZoom rebuilds the fitted
 * matrix from scratch, and a new drawable or a size change resets it too.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.graphics.Matrix
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import androidx.appcompat.widget.AppCompatImageView

/**
 * Image view of the product zoom pager: pinch to zoom (1x to 4x), drag to pan while zoomed.
 * ZoomViewPager asks canScrollHorizontally so that a zoomed image pans before the pager swipes.
 */
class TouchImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private val zoomMatrix = Matrix()
    private var scale = 1f
    private var lastX = 0f
    private var lastY = 0f

    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Clamp first, then apply only the ratio: at scale 3.5 a factor of 1.5 would give
            // 5.25, which is clamped to 4, so the matrix scales by 4/3.5 ≈ 1.14.
            val newScale = (scale * detector.scaleFactor).coerceIn(MIN_SCALE, MAX_SCALE)
            val factor = newScale / scale
            scale = newScale
            // Scaling about the pinch focus keeps the point under the fingers in place.
            zoomMatrix.postScale(factor, factor, detector.focusX, detector.focusY)
            keepInBounds()
            return true
        }
    })

    /**
     * False while the superclass constructor runs, which may already set a drawable.
     */
    private var ready = false

    init {
        scaleType = ScaleType.MATRIX
        // While the superclass constructor runs, this class's fields are not yet initialized and
        // zoomMatrix is still null, so resetZoom must wait until this point.
        ready = true
    }

    /**
     * Back to the unzoomed image, fitted and centred in the view.
     */
    fun resetZoom() {
        scale = 1f
        val d = drawable
        zoomMatrix.reset()
        if (d != null && width > 0 && height > 0) {
            // Example: a 1000×500 image in a 500×500 view is scaled by 0.5 to 500×250 and shifted
            // down 125 to centre it.
            zoomMatrix.setRectToRect(
                RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat()),
                RectF(0f, 0f, width.toFloat(), height.toFloat()),
                Matrix.ScaleToFit.CENTER
            )
        }
        imageMatrix = zoomMatrix
    }

    override fun setImageDrawable(drawable: android.graphics.drawable.Drawable?) {
        super.setImageDrawable(drawable)
        if (ready) resetZoom()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The fitted transform depends on the view size, so any zoom is dropped.
        resetZoom()
    }

    fun isZoomed(): Boolean = scale > 1f

    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Keeps tracking the pointer that stays down, so the next pan delta doesn't jump
                // to the lifted finger's position.
                val keep = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(keep)
                lastY = event.getY(keep)
            }
            MotionEvent.ACTION_MOVE -> if (isZoomed() && !scaleDetector.isInProgress) {
                zoomMatrix.postTranslate(event.x - lastX, event.y - lastY)
                keepInBounds()
                lastX = event.x
                lastY = event.y
            }
        }
        if (isZoomed()) {
            imageMatrix = zoomMatrix
        } else {
            resetZoom()
        }
        // Consuming every event keeps the rest of the gesture coming to this view.
        return true
    }

    override fun canScrollHorizontally(direction: Int): Boolean {
        if (!isZoomed()) return false
        val bounds = imageBounds() ?: return false
        // direction < 0: content to the left is hidden; direction > 0: content to the right.
        return if (direction < 0) bounds.left < 0f else bounds.right > width
    }

    private fun imageBounds(): RectF? {
        val d = drawable ?: return null
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(rect)
        return rect
    }

    /**
     * Pans back so that a zoomed image never leaves a gap at an edge it overlaps.
     */
    private fun keepInBounds() {
        val d = drawable ?: return
        val rect = RectF(0f, 0f, d.intrinsicWidth.toFloat(), d.intrinsicHeight.toFloat())
        zoomMatrix.mapRect(rect)
        var dx = 0f
        var dy = 0f
        // When the image is wider than the view, pull back whichever edge has moved inside: a left
        // edge at 20 gives dx -20.
        if (rect.width() > width) {
            if (rect.left > 0) dx = -rect.left else if (rect.right < width) dx = width - rect.right
        } else {
            dx = (width - rect.width()) / 2f - rect.left
        }
        if (rect.height() > height) {
            if (rect.top > 0) dy = -rect.top else if (rect.bottom < height) dy = height - rect.bottom
        } else {
            dy = (height - rect.height()) / 2f - rect.top
        }
        zoomMatrix.postTranslate(dx, dy)
    }

    companion object {
        private const val MIN_SCALE = 1f
        private const val MAX_SCALE = 4f
    }
}
