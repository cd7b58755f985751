/*
 * Turns SDK view events and errors into checkout signals: each incoming event or error becomes a
 * JSONObject, which is forwarded with its name to the signal listener if one is set.
 */
package com.selviren.mobile.sdk.checkout.internal

import android.view.View
import com.selviren.mobile.sdk.KlarnaMobileSDKError
import com.selviren.mobile.sdk.api.callback.KlarnaEventCallback
import com.selviren.mobile.sdk.api.checkout.KlarnaCheckoutSignalListener
import com.selviren.mobile.sdk.logging.KlarnaLogger as Logger
import org.json.JSONObject

internal class CheckoutEventCallback : KlarnaEventCallback {
    internal var signalListener: KlarnaCheckoutSignalListener? by NullableVar()
    override fun onEvent(view: View, eventName: String, params: Map<String, Any?>) {
        // A conversion failure is logged and replaced by an empty JSONObject, so the listener
        // always gets a non-null payload; with no listener set, the result is dropped.
        val jsonObject = runCatching {
            JSONObject(params)
        }.onFailure { error ->
            Logger.error(this, "failed to parse JSON object from body: $error")
        }.getOrNull()
        signalListener?.onSignal(eventName, jsonObject ?: JSONObject())
    }

    override fun onError(view: View, error: KlarnaMobileSDKError) {
        // Here the error message itself is parsed as JSON text, and the error's name becomes the
        // signal name.
        val jsonObject = runCatching { JSONObject(error.message) }
            .onFailure { error ->
                Logger.error(
                    this,
                    "failed to parse JSON object from body: $error"
                )
            }
            .getOrNull()

        signalListener?.onSignal(error.name, jsonObject ?: JSONObject())
    }
}
