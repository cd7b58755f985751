package com.selviren.mobile.sdk.analytics.event

import com.selviren.mobile.sdk.messaging.payload.PaymentErrorPayload

/**
 * Puts the [payload] on to the payloads of the given state.
 */
internal class SendPayloadLambda(
    private val payload: PaymentErrorPayload
) {

    suspend operator fun invoke(state: AnalyticsEventState) {
        // Overwrites any payment error payload already set, so a state holds at most one.
        state.payloads.paymentsErrorPayload = payload
    }
}
