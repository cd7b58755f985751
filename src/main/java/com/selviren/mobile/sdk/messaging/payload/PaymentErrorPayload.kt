/*
 * Describes a payment error under the payload name paymentsError and flattens it to a string map.
 */
package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.lifecycle.PaymentStep

internal data class PaymentErrorPayload(
    private val action: PaymentStep?,
    private val invalidFields: List<String>?,
    private val isFatal: Boolean?,
    private val isPublic: Boolean?
) : Payload {

    /**
     * The invalid field list is turned into JSON through ComponentAccessor and then stringified. A
     * null list, like any other null field, yields a null value while the key stays in the map.
     */
    override fun toMap(): Map<String, String?> = mapOf(
        Pair("action", action?.name),
        Pair("invalidFields", invalidFields?.let { array -> ComponentAccessor.toJson(array).toString() }),
        Pair("isFatal", isFatal?.toString()),
        Pair("isPublic", isPublic?.toString())
    )

    override val name: String get() = payloadName

    companion object {
        private const val payloadName = "paymentsError"
    }
}
