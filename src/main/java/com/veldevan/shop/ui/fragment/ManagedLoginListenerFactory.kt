/*
 * Creates managed login status listeners that wrap a callback in
 * PersistentLoginStatusChangeListener.
 */
package com.veldevan.shop.ui.fragment

class ManagedLoginListenerFactory {
    companion object {
        @JvmStatic
        fun create(callback: (isLoggedIn: Boolean) -> Unit): ManagedLoginStatusListener {
            return PersistentLoginStatusChangeListener(callback)
        }
    }
}
