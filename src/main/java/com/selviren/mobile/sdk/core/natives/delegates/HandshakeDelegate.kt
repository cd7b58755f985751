/*
 * Answers "handshake" with the SDK version, the native feature list and the stored return URL, all
 * as string params.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.core.natives.version.SDKVersionController
import org.json.JSONArray
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Answers the handshake of the web content with the SDK version and the native features it offers.
 */
internal class HandshakeDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("handshake")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Params are strings, so the list is sent as JSON array text like
        // ["handshake","actionToNative",...], and a missing return URL is sent as an empty string.
        nativeFunctionsController.sendResponse(
            message,
            mapOf(
                "sdkVersion" to SDKVersionController.VERSION,
                "featureSet" to JSONArray(NativeFunctionsController.getFeatureSet()).toString(),
                "returnUrl" to (nativeFunctionsController.returnUrl ?: "")
            )
        )
    }
}
