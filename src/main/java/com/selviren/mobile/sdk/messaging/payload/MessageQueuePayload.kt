/*
 * Flattens a queue message's name, fatal flag and handling method into the "messageQueue" payload.
 * The flag becomes "true" or "false", or null when it is unknown.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * The message queue message an event is about: its name, whether it was fatal and the method that
 * handled it.
 */
internal class MessageQueuePayload(
    name: String?,
    private val isFatal: Boolean?,
    private val method: String?
) : Payload {
    private val messageName: String? = name

    override val name: String get() = "messageQueue"

    override fun toMap(): Map<String, String?> =
        mapOf("name" to messageName, "isFatal" to isFatal?.toString(), "method" to method)
}
