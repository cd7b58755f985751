package com.selviren.mobile.sdk.analytics.event

import com.selviren.mobile.sdk.messaging.payload.MessagePayload
import com.selviren.mobile.sdk.core.message.Message

/**
 * Puts an empty message payload on to the payloads of the given state.
 */
internal class ReportErrorLambda(
    private val controller: Message?
) {

    suspend operator fun invoke(state: AnalyticsEventState) {
        // Replaces any message payload already set on the state with one whose fields are both
        // null.
        state.payloads.message = MessagePayload(null, null)
    }
}
