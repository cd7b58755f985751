/*
 * Claims both separate-fullscreen actions and always replies "false", without acknowledging or
 * touching the active sender as the moving fullscreen delegate does.
 */
package com.selviren.mobile.sdk.core.natives.delegates


import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Fullscreen shown in a separate dialog; the payment view shows its content in place, so the request is declined.
 */
internal class SeparateFullscreenDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("separateFullscreenShow", "separateFullscreenHide")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Params are not read, so show and hide get the same answer.
        nativeFunctionsController.sendResponse(message, mapOf("success" to "false"))
    }
}
