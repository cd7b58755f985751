/*
 * Declares a session attribute type whose only member is an empty private class.
 */
package com.veldevan.shop.service.analytics

internal class AnalyticsSessionAttribute {

    private class SystemProperty {

    }
}
