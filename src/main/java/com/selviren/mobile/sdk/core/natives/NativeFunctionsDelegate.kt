/*
 * The controller asks canHandle of each delegate in registration order and calls handleMessage
 * only on the first that accepts.
 */
package com.selviren.mobile.sdk.core.natives

import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * Handles the messages of the web content that it [canHandle].
 */
internal interface NativeFunctionsDelegate {
    fun canHandle(message: WebViewMessage): Boolean

    fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController)
}
