package com.veldevan.shop.network.klarna

/**
 * All fields are nullable; both givenName/familyName and firstName/lastName pairs are carried.
 */
data class Address(
    val email: String?,
    val givenName: String?,
    val familyName: String?,
    val phone: String?,
    val streetAddress: String?,
    val streetAddress2: String?,
    val city: String?,
    val region: String?,
    val postalCode: String?,
    val country: String?,
    val shippingMethod: String?,
    val shippingType: String?,
    val firstName: String?,
    val lastName: String?
)
