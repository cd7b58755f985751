package com.veldevan.shop.ui.view

/**
 * Views that can be released once no longer needed.
 */
interface Releasable {
    /**
     * Called once the view is no longer needed; implementations free what they hold here.
     */
    fun onReleased()
}
