/*
 * Resizes the product image container to the loaded image's aspect ratio once, just before the
 * next draw. It scales the container width by the intrinsic height-to-width ratio and stores the
 * result in the fragment's savedPagerHeight. It then animates the container from its current
 * height to that value. When the height already matches, it only reveals the image indicator.
 */
package com.veldevan.shop.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView

class ImagePreDrawListener(private val adapter: ProductFragment.ImagesPagerAdapter, private val imageView: ImageView, private val intrinsicHeight: Int, private val intrinsicWidth: Int) : ViewTreeObserver.OnPreDrawListener {
    override fun onPreDraw(): Boolean {
        // Removed first so the resize happens only once per loaded image; returning true at the
        // end lets this frame draw.
        imageView.viewTreeObserver.removeOnPreDrawListener(this)
        val newWidth = adapter.fragment.imageContainer.width
        // Example: an 800 by 600 image in a 1080 pixel wide container gives a ratio of 0.75 and a
        // new height of 810.
        val ratio = intrinsicHeight / intrinsicWidth.toFloat()
        val newHeight = (newWidth * ratio).toInt()
        if (newHeight != adapter.fragment.savedPagerHeight) {
            adapter.fragment.savedPagerHeight = newHeight

            val layoutParams = adapter.fragment.imageContainer.layoutParams
            val heightAnim = ValueAnimator.ofInt(adapter.fragment.imageContainer.height,
                    adapter.fragment.savedPagerHeight)
            heightAnim.duration = adapter.fragment.animDuration.toLong()
            heightAnim.startDelay = (adapter.fragment.animDuration / 4).toLong()
            heightAnim.interpolator = AccelerateDecelerateInterpolator()
            // One layout params object is reused for every frame; reassigning it makes the
            // container lay out again at the animated height.
            heightAnim.addUpdateListener {
                layoutParams.height = it.animatedValue as Int
                adapter.fragment.imageContainer.layoutParams = layoutParams
            }
            heightAnim.addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator?) {
                    adapter.fragment.imageIndicator.visibility = View.VISIBLE
                }

                override fun onAnimationEnd(animation: Animator?) {
                    adapter.fragment.animateIndicator(true)
                }
            })
            heightAnim.start()
        } else {
            adapter.fragment.animateIndicator(true)
        }
        return true
    }
}
