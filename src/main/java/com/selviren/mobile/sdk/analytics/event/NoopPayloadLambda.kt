/*
 * Suspends and returns without touching the given state.
 */
package com.selviren.mobile.sdk.analytics.event

internal class NoopPayloadLambda {
    suspend operator fun invoke(state: AnalyticsEventState) {
    }
}
