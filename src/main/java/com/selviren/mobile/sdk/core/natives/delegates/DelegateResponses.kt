/*
 * Reply helper shared by the delegates; replies go out through the controller's queue.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController

/**
 * Answers [message] to its sender: the action gets "Response" appended and the same message id.
 */
internal fun NativeFunctionsController.sendResponse(message: WebViewMessage, params: Map<String, String>) {
    // Example: "handshake" is answered with "handshakeResponse". The wrapper is copied over, as in
    // acknowledgeMessage.
    sendMessage(
        WebViewMessage(message.action + "Response", "Native", message.sender, message.messageId, params).also {
            it.wrapper = message.wrapper
        }
    )
}
