/*
 * Flattens event metadata under "metadata", writing the severity by its enum name. label can be
 * set after construction and is read each time toMap runs.
 */
package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.analytics.AnalyticsEvents

/**
 * Metadata of an event: payload version, event name, session, level and an optional label.
 */
internal data class MetadataPayload(
    private val payloadVersion: String?,
    private val eventName: String?,
    val sessionId: String?,
    private val level: AnalyticsEvents.Severity?
) : Payload {
    /**
     * label is declared outside the constructor, so the data class's equals, hashCode and copy
     * ignore it.
     */
    var label: String? = null

    override val name: String get() = "metadata"

    override fun toMap(): Map<String, String?> = mapOf(
        "payloadVersion" to payloadVersion,
        "eventName" to eventName,
        "sessionId" to sessionId,
        "level" to level?.name,
        "label" to label
    )
}
