/*
 * True only when shipping info was set and nothing was loading, both fixed when the object was
 * built.
 */
package com.veldevan.shop.ui.fragment

internal class ShippingInfoAndNotBusy(
    private val isShippingInfoSet: Boolean,
    private val isNotLoadingOrSyncing: Boolean,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isShippingInfoSet && isNotLoadingOrSyncing
    }
}
