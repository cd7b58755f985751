/*
 * Handles "log" by writing a debug line tagged with the sender, or with a default tag; nothing is
 * sent back.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import android.util.Log
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Writes the log lines of the web content to the console.
 */
internal class LoggingDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("log")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // A missing message param logs an empty line.
        Log.d(message.sender ?: "SelvirenMobileSDK", message.params["message"] ?: "")
    }
}
