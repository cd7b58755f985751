/*
 * Splits the fullscreen messages among four open phase handlers. Each default updates the
 * controller's active sender where the phase needs it, acknowledges the message, then replies.
 * Subclasses override a phase and can answer false through sendResponse.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Handles the four fullscreen messages of the web content. By default each is acknowledged and
 * answered with success; subclasses show or hide the fullscreen first.
 */
internal open class MovingFullscreenDelegate : NativeFunctionsDelegate {

    /**
     * ACTIONS and the when below list the same four actions. An action added to ACTIONS alone
     * would be claimed but never answered.
     */
    override fun canHandle(message: WebViewMessage): Boolean = message.action in ACTIONS

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        when (message.action) {
            "fullscreenWillShow" -> handleWillShowFullscreen(message, nativeFunctionsController)
            "fullscreenDidShow" -> handleDidShowFullscreen(message, nativeFunctionsController)
            "fullscreenWillHide" -> handleWillHideFullscreen(message, nativeFunctionsController)
            "fullscreenDidHide" -> handleDidHideFullscreen(message, nativeFunctionsController)
        }
    }

    open fun handleWillShowFullscreen(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // The sender is set at will-show, kept through did-show, replaced at will-hide and cleared
        // at did-hide.
        nativeFunctionsController.setActiveSender(message.sender)
        // The acknowledgement goes out before the response, so the sender gets messageAcknowledged
        // first.
        nativeFunctionsController.acknowledgeMessage(message)
        sendResponse(true, message, nativeFunctionsController)
    }

    open fun handleDidShowFullscreen(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        nativeFunctionsController.acknowledgeMessage(message)
        sendResponse(true, message, nativeFunctionsController)
    }

    open fun handleWillHideFullscreen(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        nativeFunctionsController.setActiveSender(message.sender)
        nativeFunctionsController.acknowledgeMessage(message)
        sendResponse(true, message, nativeFunctionsController)
    }

    open fun handleDidHideFullscreen(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // The active sender is cleared only here and by the controller's reset.
        nativeFunctionsController.setActiveSender(null)
        nativeFunctionsController.acknowledgeMessage(message)
        sendResponse(true, message, nativeFunctionsController)
    }

    /**
     * Public so subclasses reply in the same shape, e.g. {"success": "false"} when they decline.
     */
    fun sendResponse(success: Boolean, message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        nativeFunctionsController.sendResponse(message, mapOf("success" to success.toString()))
    }

    private companion object {
        val ACTIONS = setOf("fullscreenWillShow", "fullscreenDidShow", "fullscreenWillHide", "fullscreenDidHide")
    }
}
