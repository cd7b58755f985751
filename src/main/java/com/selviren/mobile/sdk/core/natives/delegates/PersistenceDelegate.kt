/*
 * Stores one state string on the controller on set and returns it on get; it lasts until it is
 * overwritten or the controller's reset clears it.
 */
package com.selviren.mobile.sdk.core.natives.delegates


import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Keeps state for the web content across page loads.
 */
internal class PersistenceDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("setPersistedState", "getPersistedState")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        if (message.action == "setPersistedState") {
            // A missing state param stores null, clearing the state.
            nativeFunctionsController.nativeFunctionsState = message.params["state"]
            nativeFunctionsController.sendResponse(message, mapOf("success" to "true"))
        } else {
            // With nothing stored, the reply carries the text "null" rather than an absent key.
            nativeFunctionsController.sendResponse(message, mapOf("state" to (nativeFunctionsController.nativeFunctionsState ?: "null")))
        }
    }
}
