/*
 * Base for delegates that take actionToNative messages from the web view and pass merchant
 * messages on to a subclass. handleMessage checks that the actionType param is "merchant" and
 * builds a MerchantMessage from the params. It routes async messages to sendMerchantMessage with
 * their status, type and data, and the rest to sendMerchantRequest. A missing or wrong actionType
 * is logged and dropped; params that fromParams turns into null are dropped without a log.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate
import com.selviren.mobile.sdk.core.natives.models.MerchantMessage
import com.selviren.mobile.sdk.logging.KlarnaLogger as SdkLogger

internal abstract class BaseMerchantMessageDelegate : NativeFunctionsDelegate {

    override fun handleMessage(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        // A present value that is not a String makes this cast throw instead of reaching the null
        // check.
        val actionType = message.params["actionType"] as String?
        if (actionType == null) {
            SdkLogger.logError(this, "Missing action param")
            return
        }

        val isValidMerchantAction = actionType == "merchant"
        if (!isValidMerchantAction) {
            SdkLogger.logError(this, "Invalid actionType")
            return
        }

        MerchantMessage.fromParams(message.params)?.let { merchantMessage ->
            when (merchantMessage.isAsync) {
                true -> handleAsyncMessage(message, merchantMessage)

                else -> handleSyncMessage(message, merchantMessage)
            }
        }
    }

    /**
     * Accepts on action alone; actionType is checked later in handleMessage, so an accepted
     * message can still be dropped there.
     */
    override fun canHandle(message: WebViewMessage) = when (message.action) {
        "actionToNative" -> true
        else -> false
    }

    private fun handleSyncMessage(
        message: WebViewMessage,
        merchantMessage: MerchantMessage
    ) {
        sendMerchantRequest(message, merchantMessage)
    }

    private fun handleAsyncMessage(
        message: WebViewMessage,
        merchantMessage: MerchantMessage
    ) {
        sendMerchantMessage(
            message,
            merchantMessage.status,
            merchantMessage.type,
            merchantMessage.data
        )
    }

    abstract fun sendMerchantRequest(
        message: WebViewMessage,
        merchantMessage: MerchantMessage
    )

    abstract fun sendMerchantMessage(
        message: WebViewMessage,
        status: String,
        type: String,
        data: Boolean
    )
}
