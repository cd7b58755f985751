/*
 * Handles "componentStatus" by logging one analytics event built for the controller, with the
 * message params as its payload. ComponentAccessor supplies both the event builder and the
 * logging, keyed on the controller.
 */
package com.selviren.mobile.sdk.core.natives.delegates

import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.messaging.payload.ComponentStatusPayload
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate

/**
 * Reports the status the web components send as an analytics event.
 */
internal class ComponentStatusDelegate : NativeFunctionsDelegate {

    override fun canHandle(message: WebViewMessage): Boolean = message.action in setOf("componentStatus")

    override fun handleMessage(message: WebViewMessage, nativeFunctionsController: NativeFunctionsController) {
        // Unlike most delegates, this sends no response and no acknowledgement, so the web content
        // hears nothing back.
        ComponentAccessor.logEvent(
            nativeFunctionsController,
            ComponentAccessor.eventBuilder(nativeFunctionsController, AnalyticsEvents.Event.COMPONENT_STATUS)
                .addPayload(ComponentStatusPayload(message.params))
        )
    }
}
