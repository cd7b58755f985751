/*
 * Clears the fragment's currentAnimator when the images animation finishes or is cancelled. It
 * sets up the zoom pager only after a finish that was not cancelled, and only while the fragment
 * is still added.
 */
package com.veldevan.shop.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

class ImagesAnimationListener(private val adapter: ProductFragment.ImagesPagerAdapter) : AnimatorListenerAdapter() {
    /**
     * Android calls onAnimationEnd after onAnimationCancel too, so this flag keeps a cancelled run
     * from setting up the zoom pager.
     */
    private var cancelled: Boolean = false
    override fun onAnimationCancel(animation: Animator?) {
        cancelled = true
        adapter.fragment.currentAnimator = null
    }

    override fun onAnimationEnd(animation: Animator?) {
        adapter.fragment.currentAnimator = null
        if (!cancelled && adapter.fragment.isAdded) {
            adapter.setupZoomPager()
        }
    }
}
