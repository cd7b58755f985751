package com.selviren.mobile.sdk.core.webview

import com.selviren.mobile.sdk.core.communication.WebViewMessage

/**
 * A message of the message bridge script: its [action], the receiver it names and the web view
 * message it carries.
 */
internal data class WebViewBridgeMessage(
    val action: String?,
    val receiverName: String?,
    val message: WebViewMessage?
)
