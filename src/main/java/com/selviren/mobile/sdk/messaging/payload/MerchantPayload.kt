/*
 * Flattens merchant and app details into the "merchant" payload as a five-entry map. Missing
 * values stay in the map as null entries instead of being left out.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * The merchant and app an event comes from.
 */
internal data class MerchantPayload(
    private val clientId: String?,
    private val purchaseCountry: String?,
    private val merchantName: String?,
    private val packageName: String?,
    private val region: String?
) : Payload {
    override val name: String get() = "merchant"

    override fun toMap(): Map<String, String?> = mapOf(
        "clientId" to clientId,
        "purchaseCountry" to purchaseCountry,
        "merchantName" to merchantName,
        "packageName" to packageName,
        "region" to region
    )
}
