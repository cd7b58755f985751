/*
 * Flattens a message's action and id into the "message" payload, keeping nulls as entries.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * The message an event is about: its action and id.
 */
internal data class MessagePayload(private val action: String?, private val messageId: String?) : Payload {
    override val name: String get() = "message"

    override fun toMap(): Map<String, String?> = mapOf("action" to action, "messageId" to messageId)
}
