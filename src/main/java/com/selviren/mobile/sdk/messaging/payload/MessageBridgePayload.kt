package com.selviren.mobile.sdk.messaging.payload

/**
 * The message bridge an event went through, by its name.
 */
internal data class MessageBridgePayload(private val bridgeName: String?) : Payload {
    constructor(name: String?, unused: Unit = Unit) : this(bridgeName = name)

    override val name: String get() = "messageBridge"

    override fun toMap(): Map<String, String?> = mapOf("name" to bridgeName)
}
