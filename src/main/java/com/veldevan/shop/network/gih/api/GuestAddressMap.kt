/*
 * Models a guest address as an optional id, a type string and a nested attributes object holding
 * names, postal fields, phone, label, flags and dates, with Moshi mapping snake_case JSON keys
 * onto properties through @Json names.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
data class GuestAddressMap(
    val id: String?,
    val type: String,
    val attributes: AddressAttributes
) {
    /**
     * Non-null properties here must be present and non-null in the JSON. Parsing the two Date
     * fields needs a Date adapter registered on the Moshi instance.
     */
    @JsonClass(generateAdapter = true)
    data class AddressAttributes(

        @Json(name = "address_type")
        val addressType: GIHAPI.AddressType,

        @Json(name = "first_name")
        val firstName: String,

        @Json(name = "middle_name")
        val middleName: String?,

        @Json(name = "last_name")
        val lastName: String,

        val line1: String,
        val line2: String?,
        val city: String,
        val state: String,
        val country: String,

        @Json(name = "postal_code")
        val postalCode: String,

        val phone: GIHAPI.Phone,
        val label: String?,
        val primary: Boolean?,
        val verified: Boolean?,

        @Json(name = "created_date")
        val createdDate: Date?,

        @Json(name = "updated_date")
        val updatedDate: Date?
    )
}
