/*
 * Enables Klarna place-order only when shipping info is set, nothing is loading or syncing, the
 * fragment's Klarna state is Success, the Klarna installment vendor is enabled and the order is
 * Klarna-eligible.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.checkout.KlarnaState
import com.veldevan.shop.util.InstallmentChecker

internal class KlarnaPlaceOrderEnabled(
    private val isShippingInfoSet: Boolean,
    private val isNotLoadingOrSyncing: Boolean,
    private val fragment: CheckoutFragmentV2,
    private val shoppingBag: Order,
) : () -> Boolean {
    /**
     * The two flags are fixed when the object is built, while the fragment and order checks are
     * read again on each call; && stops at the first false.
     */
    override fun invoke(): Boolean {
        return isShippingInfoSet &&
            isNotLoadingOrSyncing &&
            fragment.klarnaState is KlarnaState.Success &&
            fragment.createInstallmentChecker().isEnabled(InstallmentChecker.Vendor.KLARNA) &&
            shoppingBag.isKlarnaEligible()
    }
}
