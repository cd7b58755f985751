package com.selviren.mobile.sdk.analytics.event

/**
 * The payloads of an analytics event while it is being put together.
 */
internal data class AnalyticsEventState(val payloads: AnalyticsEventPayloads)
