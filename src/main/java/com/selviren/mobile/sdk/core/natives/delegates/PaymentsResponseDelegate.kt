/*
 * Turns the payments wrapper's "actionToNative" answers into callbacks on the payment view. Each
 * message first sets its step's action state back to idle. It then either reports an error to
 * every callback and stops, or calls the step's own callback; availability is updated last.
 * Callbacks run on a copy of the list, so a callback may remove itself while being called.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import android.view.View
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate
import com.selviren.mobile.sdk.lifecycle.PaymentStep
import com.selviren.mobile.sdk.payments.controller.ActionState
import com.selviren.mobile.sdk.payments.controller.PaymentViewController
import org.json.JSONArray

/**
 * Turns the answers of the payments wrapper ("actionToNative" with an actionType) into calls of
 * the payment view's callbacks.
 */
internal class PaymentsResponseDelegate(private val controller: PaymentViewController) : NativeFunctionsDelegate {

    /**
     * Holds each callback at most once; registration order is call order.
     */
    private val callbacks = mutableListOf<KlarnaPaymentViewCallback>()

    fun addCallback(callback: KlarnaPaymentViewCallback) {
        synchronized(callbacks) { if (!callbacks.contains(callback)) callbacks.add(callback) }
    }

    fun removeCallback(callback: KlarnaPaymentViewCallback) {
        synchronized(callbacks) { callbacks.remove(callback) }
    }

    override fun canHandle(message: WebViewMessage): Boolean =
        message.action == "actionToNative" && message.sender == "KlarnaPaymentsWrapper"

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Any other view type ignores the message entirely, action state included.
        val view = controller.paymentView as? KlarnaPaymentView ?: return
        val params = message.params
        val step = params["actionType"]?.let { PaymentStep.fromName(it) }
        controller.updateActionState(step, ActionState.IDLE)
        val approved = params["approved"] == "true"
        // The literal text "null" counts as no token.
        val authToken = params["authToken"]?.takeIf { it != "null" }
        val targets = synchronized(callbacks) { callbacks.toList() }

        // An error name other than "null" wins over the step: callbacks get only the error, and
        // the availability update is skipped.
        params["errorName"]?.takeIf { it != "null" }?.let { errorName ->
            val invalidFields = params["invalidFields"]?.let { fields ->
                runCatching { JSONArray(fields).let { array -> List(array.length()) { array.getString(it) } } }.getOrNull()
            }
            // invalidFields given as JSON array text, such as ["email"], becomes a list, while bad
            // JSON gives null. isFatal is true only for the exact text "true".
            val error = KlarnaPaymentsSDKError(
                errorName,
                params["errorMessage"] ?: "",
                params["isFatal"] == "true",
                step?.name,
                invalidFields
            )
            targets.forEach { it.onErrorOccurred(view, error) }
            return
        }
        when (step) {
            PaymentStep.Initialize -> targets.forEach { it.onInitialized(view) }
            PaymentStep.Load -> {
                // The web view stays hidden until the form has loaded.
                controller.webView.visibility = View.VISIBLE
                view.setLoaded(true)
                targets.forEach { it.onLoaded(view) }
            }
            PaymentStep.LoadPaymentReview -> targets.forEach { it.onLoadPaymentReview(view, params["showForm"] == "true") }
            PaymentStep.Authorize -> targets.forEach {
                // finalizeRequired stays null when absent, so callbacks can tell a missing value
                // from false.
                it.onAuthorized(view, approved, authToken, params["finalizeRequired"]?.let { value -> value == "true" })
            }
            PaymentStep.Reauthorize -> targets.forEach { it.onReauthorized(view, approved, authToken) }
            PaymentStep.Finalize -> targets.forEach { it.onFinalized(view, approved, authToken) }
            // A message with no step still reaches the availability update below.
            null -> {}
        }
        // containsKey leaves availability unchanged when the key is absent, rather than setting it
        // to false.
        if (params.containsKey("isAvailable")) controller.setAvailable(params["isAvailable"] == "true")
    }
}
