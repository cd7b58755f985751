/*
 * Puts one bridge name under the key "name". The constructor argument is stored apart from the
 * payload's fixed name "messageBridge".
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * The message bridge an event went through, by its name.
 */
internal class MessageBridgePayload(name: String?) : Payload {
    private val bridgeName: String? = name

    override val name: String get() = "messageBridge"

    override fun toMap(): Map<String, String?> = mapOf("name" to bridgeName)
}
