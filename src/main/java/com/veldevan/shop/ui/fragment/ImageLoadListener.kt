/*
 * Reacts to Glide's result for a product image. On success it passes the drawable's intrinsic size
 * to an ImagePreDrawListener, which resizes the fragment's image container just before the next
 * draw. On failure it marks a pager resize as pending and gives the container a fixed dimension
 * height. Both callbacks return false, so Glide still lets the target show the image or its error
 * state.
 */
package com.veldevan.shop.ui.fragment

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.veldevan.shop.R

class ImageLoadListener(private val adapter: ProductFragment.ImagesPagerAdapter, private val holder: ProductFragment.ViewHolder) : RequestListener<Drawable> {
    /**
     * Sets up the [ImageView] the [Drawable] was loaded to so that it will scale to fit based on the loaded
     * image's size.
     */
    fun onDrawableLoaded(resource: Drawable): Boolean {
        // The listener is attached to the holder's image view tree, so the resize runs on that
        // view's next pre-draw pass, when the container width is known.
        val pager = holder.imageView
        val iWidth = resource.intrinsicWidth
        val iHeight = resource.intrinsicHeight
        pager.viewTreeObserver.addOnPreDrawListener(ImagePreDrawListener(adapter, pager, iHeight, iWidth))
        return false
    }

    override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>,
                              isFirstResource: Boolean): Boolean {
        adapter.fragment.pagerResizePending = true
        val layoutParams = adapter.fragment.imageContainer.layoutParams
        layoutParams.height = adapter.fragment.resources.getDimensionPixelSize(R.dimen.pdpImageAspectHeight)
        adapter.fragment.imageContainer.layoutParams = layoutParams
        return false
    }

    override fun onResourceReady(resource: Drawable, model: Any, target: Target<Drawable>?, dataSource: DataSource,
                                 isFirstResource: Boolean): Boolean {
        return onDrawableLoaded(resource)
    }

}
