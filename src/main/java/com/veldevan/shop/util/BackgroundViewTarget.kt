/*
 * Glide target that shows a loaded drawable as a view's background rather than as image content;
 * load success, failure and clearing each replace that background.
 */
package com.veldevan.shop.util

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.view.View

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class BackgroundViewTarget(resources: Resources, target: View) :
    CustomViewTarget<View, Drawable>(target) {
    override fun onResourceCleared(placeholder: Drawable?) {
        // Clearing removes the background instead of showing the placeholder, so the view stops
        // showing a drawable Glide has released.
        view.background = null
    }

    override fun onLoadFailed(errorDrawable: Drawable?) {
        // A null error drawable leaves the view with no background.
        view.background = errorDrawable
    }

    override fun onResourceReady(drawable: Drawable, transition: Transition<in Drawable>?) {
        view.background = drawable
    }
}
