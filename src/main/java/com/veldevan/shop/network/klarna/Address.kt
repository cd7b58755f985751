/*
 * Contact and shipping fields for an address, each nullable and defaulting to null, so any subset
 * can be built by naming only those fields.
 */
package com.veldevan.shop.network.klarna

data class Address(
    val email: String? = null,
    val givenName: String? = null,
    val familyName: String? = null,
    val phone: String? = null,
    val streetAddress: String? = null,
    val streetAddress2: String? = null,
    val city: String? = null,
    val region: String? = null,
    val postalCode: String? = null,
    val country: String? = null,
    val shippingMethod: String? = null,
    val shippingType: String? = null,
    val firstName: String? = null,
    val lastName: String? = null
)
