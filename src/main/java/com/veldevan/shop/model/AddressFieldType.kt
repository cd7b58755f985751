/*
 * Enumerates address form fields, each with a private camel-case key that is readable only inside
 * this enum.
 */
package com.veldevan.shop.model

enum class AddressFieldType(private val value: String) {
    NICKNAME("nickName"),
    FIRSTNAME("firstName"),
    LASTNAME("lastName"),
    ADDRESS1("address1"),
    ADDRESS2("address2"),
    CITY("city"),
    PHONE_NUMBER("phoneNumber"),
    PHONE_COUNTRY_CODE("phoneCountryCode"),
    POSTAL_CODE("postalCode"),
    STATE("state"),
    COUNTRY("country"),
    NONE("")
}
