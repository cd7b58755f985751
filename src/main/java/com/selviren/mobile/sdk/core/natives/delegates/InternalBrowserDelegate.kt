/*
 * Handles "openInternalBrowser" by starting InternalBrowserActivity with the URL in the JSON extra
 * that activity parses, then replying whether the start worked.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import android.content.Intent
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.core.natives.browser.ui.InternalBrowserActivity
import org.json.JSONObject
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Opens the page the web content asks for inside the app.
 */
internal class InternalBrowserDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("openInternalBrowser")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        val url = message.params["url"]
        val context = KlarnaMobileSDKCommon.application
        // A missing url or application gives false, and NEW_TASK lets the application context
        // start the activity. Success only means startActivity did not throw: an empty url still
        // passes here, and the activity then finishes at once.
        val opened = url != null && context != null && runCatching {
            context.startActivity(
                Intent(context, InternalBrowserActivity::class.java)
                    .putExtra("url_data", JSONObject().put("uri", url).toString())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }.isSuccess
        nativeFunctionsController.sendResponse(message, mapOf("success" to opened.toString()))
    }
}
