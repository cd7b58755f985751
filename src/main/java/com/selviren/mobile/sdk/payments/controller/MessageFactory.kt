/*
 * Builds the WebViewMessage objects sent for the initialize, load and authorize actions. Each
 * public method packs its arguments into a string map keyed by "actionType" and passes it to
 * buildMessage, which fills in the fixed header fields and a short random id. Load and authorize
 * first decode the session data string; when decoding fails, they log an error event and send the
 * literal string "null" in its place.
 */
package com.selviren.mobile.sdk.payments.controller

import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.a.params.RandomIds

internal class MessageFactory {

    companion object {

        private fun buildMessage(params: Map<String, String>): WebViewMessage {
            // The id is the first seven characters of a random UUID string, because slice(0..6)
            // includes both ends; for example "123e4567-e89b-…" becomes "123e456".
            return WebViewMessage(
                "actionToComponent",
                "Native",
                "KlarnaPaymentsWrapper",
                RandomIds.randomUuid().toString().slice(0..6).toString(),
                params
            )
        }

        /**
         * Returns null both when no session data is given and when decoding throws. The exception
         * is printed and logged as a "failedToParseSessionData" error event, so callers never see
         * it.
         */
        private fun parseSessionData(component: SdkComponent?, sessionData: String?): String? = try {
            sessionData?.let { ComponentAccessor.decodeSessionData(it) }
        } catch (e: Throwable) {
            e.printStackTrace()
            val eventBuilder = ComponentAccessor.createErrorEvent(component, "failedToParseSessionData", "Failed to parse session data ${e.message}")
            ComponentAccessor.logEvent(component, eventBuilder)
            null
        }

        /**
         * sessionData carries the decoded form and sessionDataString the raw input, with each
         * replaced by the text "null" when absent. autoFinalize is sent as "true" or "false".
         */
        fun authorizeMessage(component: SdkComponent?, category: String, sessionDataString: String?, autoFinalize: Boolean): WebViewMessage {
            val sessionData = parseSessionData(component, sessionDataString)

            return buildMessage(
                mapOf("actionType" to "authorize", "paymentMethodCategories" to category, "sessionData" to (sessionData ?: "null"), "sessionDataString" to (sessionDataString ?: "null"), "autoFinalize" to autoFinalize.toString())
            )
        }

        /**
         * Nothing is decoded here, so both values go into the map exactly as given.
         */
        fun initializeMessage(clientToken: String, returnUrl: String): WebViewMessage {
            return buildMessage(
                mapOf("actionType" to "initialize", "clientToken" to clientToken, "returnUrl" to returnUrl)
            )
        }

        fun loadMessage(component: SdkComponent?, category: String, sessionDataString: String?): WebViewMessage {
            val sessionData = parseSessionData(component, sessionDataString)

            return buildMessage(
                mapOf("actionType" to "load", "paymentMethodCategories" to category, "sessionData" to (sessionData ?: "null"), "sessionDataString" to (sessionDataString ?: "null"))
            )
        }
    }
}
