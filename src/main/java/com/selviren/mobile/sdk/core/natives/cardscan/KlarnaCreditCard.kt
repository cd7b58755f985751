/*
 * Scanned card data; every field is nullable, and parseCreditCard passes a null cvv.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

internal data class KlarnaCreditCard(
        val cardNumber: String?,
        val expiryMonth: String?,
        val expiryYear: String?,
        val cvv: String?
)
