package com.selviren.mobile.sdk.analytics.event

/**
 * Returns a copy of the [state].
 */
internal class ResetPayloadLambda(private val state: AnalyticsEventState) {

    /**
     * Takes no input; the result depends only on the state given at construction.
     */
    suspend operator fun invoke(): AnalyticsEventState {
        return state.copy()
    }
}
