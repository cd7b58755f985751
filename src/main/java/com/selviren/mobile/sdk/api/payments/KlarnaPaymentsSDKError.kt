package com.selviren.mobile.sdk.api.payments

import com.selviren.mobile.sdk.KlarnaMobileSDKError

/**
 * An error of the payment view: its [name], [message], whether the view can be used further, the
 * action it happened in and the form fields found invalid.
 */
class KlarnaPaymentsSDKError(
    name: String,
    message: String,
    isFatal: Boolean,
    val action: String?,
    val invalidFields: List<String>?
) : KlarnaMobileSDKError(name, message, isFatal)
