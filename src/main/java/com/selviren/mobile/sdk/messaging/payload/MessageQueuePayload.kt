package com.selviren.mobile.sdk.messaging.payload

/**
 * The message queue message an event is about: its name, whether it was fatal and the method that
 * handled it.
 */
internal data class MessageQueuePayload(
    private val messageName: String?,
    private val isFatal: Boolean?,
    private val method: String?
) : Payload {
    constructor(name: String?, isFatal: Boolean?, method: String?, unused: Unit = Unit) : this(messageName = name, isFatal = isFatal, method = method)

    override val name: String get() = "messageQueue"

    override fun toMap(): Map<String, String?> =
        mapOf("name" to messageName, "isFatal" to isFatal?.toString(), "method" to method)
}
