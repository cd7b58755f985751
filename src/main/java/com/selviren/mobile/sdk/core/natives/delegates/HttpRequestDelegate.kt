/*
 * Claims every "httpRequest" message, so no later delegate ever sees one, and replies "false"
 * without reading the params.
 */
package com.selviren.mobile.sdk.core.natives.delegates


import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * HTTP requests of the web content made natively; none is made, so the web content falls back to making it itself.
 */
internal class HttpRequestDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("httpRequest")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // The reply carries only the flag, with no status or body.
        nativeFunctionsController.sendResponse(message, mapOf("success" to "false"))
    }
}
