/*
 * Returns the not-loading-or-syncing flag captured when the object was built.
 */
package com.veldevan.shop.ui.fragment

internal class NotBusy(
    private val isNotLoadingOrSyncing: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isNotLoadingOrSyncing
    }
}
