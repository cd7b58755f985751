package com.veldevan.shop.network

import com.veldevan.kernel.Logger
import java.util.concurrent.Semaphore

/**
 * Runs the action between acquiring and releasing a permit of the semaphore,
 * logging the interruption if waiting for the permit is interrupted.
 *
 * @receiver Semaphore - the object upon which this function is being called
 * @param action - the inline function containing code to be run between semaphore.acquire and semaphore.release
 */
inline fun Semaphore.runWithPermit(crossinline action: () -> Unit) {
    try {
        // If the wait is interrupted, no permit was taken, so the action is skipped and nothing is
        // released.
        this.acquire()
        try {
            action()
        } finally {
            this.release()
        }
    } catch (ie: InterruptedException) {
        // Only the message is logged, and the interrupted status is not restored.
        Logger.e(this, ie.message)
    }
}
