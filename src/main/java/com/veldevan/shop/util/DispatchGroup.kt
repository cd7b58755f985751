package com.veldevan.shop.util

import android.os.Handler

/**
 * The DispatchGroup is used when a method is called multiple times in order to track that all states of this
 * method are being processed.
 * @param handler The handler that posts the runnable once all pending work has left.
 * @param runnable The function to be run once all pending work has left.
 */
class DispatchGroup(handler: Handler, runnable: Runnable) {
    /**
     * The number of enters not yet balanced by a leave.
     */
    private var pendingCount = 0

    /**
     * The function that will be run once the notify process is complete.
     */
    private val runnable: Runnable

    /**
     * The handler that posts the runnable after the notify process is complete.
     */
    private val handler: Handler

    /**
     * Whether the runnable has already been posted.
     */
    private var notified = false

    /**
     * Once this method is called, the pending leaves counter will be incremented.
     */
    fun enter() {
        pendingCount++
    }

    /**
     * Once this method is called, the pending leaves counter will be decremented.  When a group's pending leaves
     * reaches zero the runnable's run function will be posted and processed.
     */
    fun leave() {
        // A leave with no matching enter also brings the count to zero or below and posts the
        // runnable.
        pendingCount--
        if (pendingCount <= 0 && !notified) {
            notified = true
            handler.post(runnable)
        }
    }

    /**
     * Posts the runnable if nothing is pending and it has not been posted yet.
     */
    fun notifyIfIdle() {
        // This covers a group on which enter was never called, which leave alone would never
        // notify.
        if (pendingCount > 0) {
            return
        }
        if (notified) {
            // only notify once
            return
        }
        notified = true
        handler.post(runnable)
    }

    /**
     * The class's constructor.
     * @param handler The handler that will post the runnable.
     * @param runnable The function that will be run after the notify process is complete.
     */
    init {
        this.handler = handler
        this.runnable = runnable
    }
}
