/*
 * Handles "apiFeatures": converts the params to versions, passes them to the controller's features
 * manager and replies success.
 */
package com.selviren.mobile.sdk.core.natives.delegates


import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Records which native API features, at which version, the web content may use.
 */
internal class ApiFeaturesDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("apiFeatures")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Non-integer values are dropped: {"a":"2","b":"x"} becomes {"a":2}. Even an empty result
        // replaces the known features.
        val features = message.params.mapNotNull { (key, value) -> value.toIntOrNull()?.let { key to it } }.toMap()
        nativeFunctionsController.apiFeaturesManager?.update(features)
        nativeFunctionsController.sendResponse(message, mapOf("success" to "true"))
    }
}
