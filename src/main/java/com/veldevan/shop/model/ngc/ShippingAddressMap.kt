/*
 * Holds a shipping address record: an id, a type, and a nested Attributes object of address and
 * contact strings. Every field is nullable, so any missing JSON key maps to null.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShippingAddressMap(
    val attributes: Attributes?,
    val id: String?,
    val type: String?
) {
    @JsonClass(generateAdapter = true)
    data class Attributes(
        val addressLine1: String?,
        val addressLine2: String?,
        val city: String?,
        val country: String?,
        val deliveryNote: String?,
        val firstName: String?,
        val key: String?,
        val lastName: String?,
        val middleName: String?,
        val phoneNumber: String?,
        val postalCode: String?,
        val state: String?
    )
}
