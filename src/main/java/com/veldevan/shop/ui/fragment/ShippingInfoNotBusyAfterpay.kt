/*
 * True only when shipping info is set, nothing is loading or syncing, and AfterpayUtil finds no
 * error state for the order's amount due and items, rechecked on each call.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.Order
import com.veldevan.shop.util.AfterpayUtil

internal class ShippingInfoNotBusyAfterpay(
    private val isShippingInfoSet: Boolean,
    private val isNotLoadingOrSyncing: Boolean,
    private val shoppingBag: Order,
) : () -> Boolean {
    override fun invoke(): Boolean {
        return isShippingInfoSet &&
            isNotLoadingOrSyncing &&
            AfterpayUtil.getErrorState(shoppingBag.amountDue, shoppingBag.findAllItems()) == null
    }
}
