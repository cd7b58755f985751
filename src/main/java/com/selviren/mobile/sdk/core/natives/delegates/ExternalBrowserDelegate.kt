/*
 * Handles "openExternalBrowser" through openViewIntent, which it shares with ExternalAppDelegate:
 * a VIEW intent is started from the application context, followed by a success reply.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import android.content.Intent
import android.net.Uri
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Opens the page the web content asks for in the browser.
 */
internal class ExternalBrowserDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("openExternalBrowser")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        openViewIntent(message, nativeFunctionsController)
    }
}

/** Opens the message's "url" with an ACTION_VIEW intent and answers whether it could. */
internal fun openViewIntent(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val url = message.params["url"]
        val context = KlarnaMobileSDKCommon.application
        // A missing url or application gives false without trying. NEW_TASK is needed to start an
        // activity from a non-activity context. runCatching turns a failure, such as no app able
        // to handle the URL, into false.
        val opened = url != null && context != null && runCatching {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }.isSuccess
        nativeFunctionsController.sendResponse(message, mapOf("success" to opened.toString()))
}
