/*
 * Read-only postal address fields: city, country, postal code, state and three lines.
 */
package com.veldevan.shop.model

interface IAddress {
    val city: String?
    val countryCode: String?
    val postalCode: String?
    val state: String?
    val addressLine1: String?
    val addressLine2: String?
    val addressLine3: String?
}
