/*
 * Names the three kinds of analytics events, each with a lowercase string value.
 */
package com.veldevan.shop.service.analytics

internal enum class AnalyticsEventType(private val rawValue: String) {
    Error("error"),
    Event("event"),
    Screen("screen");
}
