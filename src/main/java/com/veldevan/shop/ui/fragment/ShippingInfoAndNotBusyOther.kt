/*
 * True only if shipping info was set and nothing was loading or syncing, fixed when the object was
 * built.
 */
package com.veldevan.shop.ui.fragment

internal class ShippingInfoAndNotBusyOther(
    private val isShippingInfoSet: Boolean,
    private val isNotLoadingOrSyncing: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isShippingInfoSet && isNotLoadingOrSyncing
    }
}
