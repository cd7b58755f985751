/*
 * Adapts the SDK's two callback methods to one two-argument callback in which exactly one argument
 * is non-null: the encrypted data string when the gateway accepts, an AppError in every other
 * case.
 */
package com.veldevan.shop.service

import com.selmezo.inappsdk.common.error.SDKError
import com.selmezo.inappsdk.datamodel.response.SDKGatewayResponse
import com.selmezo.inappsdk.datamodel.transaction.callbacks.SDKApiConnectionCallback
import com.veldevan.kernel.AppError

/**
 * Turns the gateway's answer to one encryption request into the wrapper's callback: the encrypted
 * payment data of an accepted response, or an AppError for a rejected response or an SDK error.
 */
internal class CyberSourceEncryptionRequest(private val callback: ((String?, AppError?) -> Unit)?) : SDKApiConnectionCallback {

    /**
     * A null response, a response that is not accepted, and an accepted one without encrypted data
     * all take the error branch. The message then shows the decision and the reason code, which
     * print as null when the response itself is null.
     */
    override fun onResponseReceived(response: SDKGatewayResponse?) {
        val data = response?.encryptedPaymentData
        if (response != null && response.isAccepted && data != null) {
            callback?.invoke(data, null)
        } else {
            callback?.invoke(null, AppError(
                "Encryption was declined by the gateway (decision: ${response?.decision}, reason code: ${response?.reasonCode})",
                "error.app.cybersource",
                "payment_rejected"
            ))
        }
    }

    /**
     * The SDK's message is passed on when there is one. With a null callback the answer is dropped
     * without notice, as in the branch above.
     */
    override fun onErrorReceived(error: SDKError?) {
        callback?.invoke(null, AppError(
            error?.message ?: "Encryption request failed",
            "error.app.cybersource",
            "cant_encrypt_data"
        ))
    }
}
