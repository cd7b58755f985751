/*
 * Keeps the fragment's imagePager on the page selected here and resets zoom on the pages on either
 * side, so neighbours come back unzoomed.
 */
package com.veldevan.shop.ui.fragment

import androidx.viewpager.widget.ViewPager

class ImagesPageChangeListener(private val adapter: ProductFragment.ImagesPagerAdapter) : ViewPager.OnPageChangeListener {
    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        adapter.fragment.imagePager.currentItem = position

        if (position > 0) {
            adapter.fragment.zoomAdapter.findZoomView(position - 1)?.resetZoom()
        }
        // Example: with five images and position 4, only page 3 is reset; the bounds checks keep
        // lookups between 0 and count minus 1.
        if (position < adapter.fragment.zoomAdapter.getImageCount() - 1) {
            adapter.fragment.zoomAdapter.findZoomView(position + 1)?.resetZoom()
        }
    }
}
