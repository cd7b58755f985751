/*
 * Carries the outcome of one AuthAction, with an optional error. The companion holds a Notifier of
 * listeners shared by the whole process: callers register and unregister through it, and
 * notifyStatus logs the status before passing it to every registered Listener.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.kernel.Notifier
import com.veldevan.shop.network.AuthAction
import kotlin.jvm.JvmStatic

class AuthActionStatus(
    val action: AuthAction,
    val isSuccess: Boolean,
    val error: AppError?
) {
    companion object {
        private val listeners = Notifier<Listener>()
        private val TAG = AuthActionStatus::class.java.simpleName

        @JvmStatic
        fun addListener(listener: Listener) {
            listeners.register(listener)
        }

        @JvmStatic
        fun removeListener(listener: Listener) {
            listeners.unregister(listener)
        }

        @JvmStatic
        fun notifyStatus(status: AuthActionStatus) {
            Logger.d(TAG, status.toString())

            // Each target is cast to Listener, so anything registered must implement that
            // interface.
            listeners.notifyTargets(object : Notifier.NotificationRunnable() {
                override fun onNotify(listener: Any) {
                    (listener as Listener).onStatusChanged(status)
                }
            })

        }
    }

    interface Listener {
        fun onStatusChanged(status: AuthActionStatus)
    }

    /**
     * The error is left out of this text, so logs show only the action and whether it succeeded.
     */
    override fun toString(): String = "AuthActionStatus{action=$action, success=$isSuccess}"
}
