/*
 * Returns the not-loading-or-syncing flag fixed when the object was built.
 */
package com.veldevan.shop.ui.fragment

internal class NotBusyOther(
    private val isNotLoadingOrSyncing: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isNotLoadingOrSyncing
    }
}
