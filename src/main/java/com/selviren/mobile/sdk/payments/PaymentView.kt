/*
 * Gives access to the controller behind a payment view. The result is nullable, so callers must
 * handle its absence.
 */
package com.selviren.mobile.sdk.payments

import com.selviren.mobile.sdk.payments.controller.PaymentViewController

/**
 * A payment view driven by a [PaymentViewController].
 */
internal interface PaymentView {
    fun getPaymentViewController(): PaymentViewController?
}
