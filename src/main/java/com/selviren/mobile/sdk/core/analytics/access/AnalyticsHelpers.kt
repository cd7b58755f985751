/*
 * Top-level forwarders to ComponentAccessor that take a nullable component as first argument, for
 * callers that have no component receiver.
 */
package com.selviren.mobile.sdk.core.analytics.access

import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent

// The same helpers as ComponentAccessor's, taking the component as first argument. They sit in a
// file of their own because on the JVM they have the same signatures as the extensions.

internal fun createEvent(component: SdkComponent?, event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
    ComponentAccessor.eventBuilder(component, event)

/**
 * The name serves as both the event name and the error name, at Error severity.
 */
internal fun createErrorEvent(component: SdkComponent?, name: String, message: String?): AnalyticsEvent.Builder =
    ComponentAccessor.createEvent(component, name, message)

/**
 * A null component does not drop the event: it goes to AnalyticsContext.
 */
internal fun sendEvent(component: SdkComponent?, eventBuilder: AnalyticsEvent.Builder) =
    ComponentAccessor.logEvent(component, eventBuilder)
