/*
 * Base class for payloads that return an existing string map unchanged; subclasses only supply the
 * name.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload whose values are the given [params] as they are.
 */
internal abstract class ParamsPayload(private val params: Map<String, String>) : Payload {
    override fun toMap(): Map<String, String?> = params
}
