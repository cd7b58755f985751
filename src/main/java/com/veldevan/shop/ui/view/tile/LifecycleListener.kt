package com.veldevan.shop.ui.view.tile

/**
 * Receives `onResume` and `onPause` callbacks.
 */
interface LifecycleListener {

    /** Callback when the receiver is resumed. */
    fun onResume()

    /** Callback when the receiver is paused. */
    fun onPause()

}
