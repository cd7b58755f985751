package com.veldevan.shop.ui.fragment

import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderPaymentFlow

/**
 * Uses the plain simple class name, unlike TAG, which goes through TextUtils2.
 */
val CHECKOUT_TAG = CheckoutFragmentV2::class.java.simpleName

/**
 * Determines whether the provided [Order] may be paid with Klarna. Orders using the Klarna payment flow
 * are eligible only when the selected shipping method has a uid that is not in the configured list of
 * Klarna-restricted shipping methods; orders using any other payment flow are always eligible.
 */
fun Order.isKlarnaEligible(): Boolean {
    return if (paymentFlow == OrderPaymentFlow.KLARNA) {
        // A Klarna-flow order whose shipping method has no uid counts as ineligible.
        val method = selectedShippingMethod?.shippingMethodServerUid
        (method != null && !Config.instance.klarnaRestrictedShippingMethodsUids.contains(method))
    } else {
        true
    }
}
