/*
 * Restores the zoom overlay to full opacity when its animation is cancelled or ends. On end it
 * also announces the image-load-failed accessibility string. Cancelling a running animator also
 * ends it, so a cancelled run announces too.
 */
package com.veldevan.shop.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import com.veldevan.shop.Controller
import com.veldevan.shop.R

class ZoomOverlayAnimationListener(private val target: ProductFragment.TouchImageAdapter.LowResSimpleTarget) : AnimatorListenerAdapter() {
    override fun onAnimationCancel(animation: Animator?) {
        target.adapter.fragment.zoomOverlay.alpha = 1.0f
    }

    override fun onAnimationEnd(animation: Animator?) {
        target.adapter.fragment.zoomOverlay.alpha = 1.0f
        val announce = Controller.getInstance().getString(R.string.accessibilityImageLoadFailed)
        target.adapter.fragment.zoomOverlay.announceForAccessibility(announce)
    }
}
