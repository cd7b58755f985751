/*
 * Handles "setExperiment": stores a name and variate with the controller's experiments manager and
 * replies whether both params were present.
 */
package com.selviren.mobile.sdk.core.natives.delegates


import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Records the experiments the web content puts this component in.
 */
internal class ExperimentsDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("setExperiment")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Values are taken as sent, with no check of their content.
        val name = message.params["name"]
        val variate = message.params["variate"]
        // If either param is missing, nothing is stored and the reply carries "false".
        if (name != null && variate != null) {
            nativeFunctionsController.experimentsManager?.setExperiment(name, variate)
        }
        nativeFunctionsController.sendResponse(message, mapOf("success" to (name != null && variate != null).toString()))
    }
}
