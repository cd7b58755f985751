package com.selviren.mobile.sdk.api.payments

/**
 * Receives the results of a [KlarnaPaymentView]'s actions.
 */
interface KlarnaPaymentViewCallback {

    /** The payment view loaded (after load). */
    fun a(klarnaPayView: KlarnaPaymentView)

    /** The purchase was finalized (after finalize). */
    fun b(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?)

    /** An action failed. */
    fun c(klarnaPayView: KlarnaPaymentView, error: KlarnaPaymentsSDKError)

    /** The payment view initialized (after initialize). */
    fun d(klarnaPayView: KlarnaPaymentView)

    /** The session was reauthorized (after reauthorize). */
    fun e(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?)

    /** The session was authorized (after authorize); finalizeRequired tells whether finalize must follow. */
    fun f(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?)

    /** The payment review loaded (after loadPaymentReview). */
    fun g(klarnaPayView: KlarnaPaymentView, showForm: Boolean)
}
