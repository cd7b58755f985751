package com.selviren.mobile.sdk.api.payments

/**
 * Receives the results of a [KlarnaPaymentView]'s actions.
 */
interface KlarnaPaymentViewCallback {

    /** The payment view loaded (after load). */
    fun onLoaded(klarnaPayView: KlarnaPaymentView)

    /** The purchase was finalized (after finalize). */
    fun onFinalized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?)

    /** An action failed. */
    fun onErrorOccurred(klarnaPayView: KlarnaPaymentView, error: KlarnaPaymentsSDKError)

    /** The payment view initialized (after initialize). */
    fun onInitialized(klarnaPayView: KlarnaPaymentView)

    /** The session was reauthorized (after reauthorize). */
    fun onReauthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?)

    /** The session was authorized (after authorize); finalizeRequired tells whether finalize must follow. */
    fun onAuthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?, finalizeRequired: Boolean?)

    /** The payment review loaded (after loadPaymentReview). */
    fun onLoadPaymentReview(klarnaPayView: KlarnaPaymentView, showForm: Boolean)
}
