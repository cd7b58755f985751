/*
 * Handles "openExternalApp" through the same openViewIntent as the browser delegate, so the app
 * that opens is whichever one Android resolves for the URL.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Opens the app link the web content asks for in the app that handles it.
 */
internal class ExternalAppDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("openExternalApp")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        openViewIntent(message, nativeFunctionsController)
    }
}
