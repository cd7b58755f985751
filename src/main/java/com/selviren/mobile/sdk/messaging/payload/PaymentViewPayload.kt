package com.selviren.mobile.sdk.messaging.payload

/**
 * Every value is a String or null. Booleans become "true" or "false", and a null field stays in
 * the map as a key with a null value.
 */
data class PaymentViewPayload(
    /**
     * The category of the payment view.
     */
    private val category: String?,

    /**
     * Whether the payment view is available.
     */
    private val isAvailable: Boolean?,

    /**
     * Whether the payment view is loaded.
     */
    private val isLoaded: Boolean?,

    /**
     * Whether it is deprecated.
     */
    private val deprecated: Boolean?,
) : Payload {

    /**
     * The name of the payload.
     */
    override val name: String = "paymentView"

    /**
     * The payload represented in a map.
     */
    override fun toMap(): Map<String, String?> = hashMapOf(
        "category" to category,
        "isAvailable" to isAvailable?.toString(),
        "isLoaded" to isLoaded?.toString(),
        "deprecated" to deprecated?.toString(),
    )

    companion object
}
