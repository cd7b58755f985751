/*
 * Applies the fragment's savedPagerHeight to the image pager's layout height when run.
 */
package com.veldevan.shop.ui.fragment

class PagerResizeRunnable(private val fragment: ProductFragment) : Runnable {
    override fun run() {
        val layoutParams = fragment.imagePager.layoutParams
        layoutParams.height = fragment.savedPagerHeight
        fragment.imagePager.layoutParams = layoutParams
    }

}
