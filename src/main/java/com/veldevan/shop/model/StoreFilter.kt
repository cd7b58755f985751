/*
 * Lists store filters, each with a private raw string; Footwear maps to "shoes" rather than its
 * own name.
 */
package com.veldevan.shop.model

/**
 * An enumerated representation of available store filters.
 */
enum class StoreFilter(private val rawValue: String) {
    Footwear("shoes"),
    Mirror("mirror"),
    PersonalShopping("personal_shopping"),
    LikeNew("like_new"),
    Bopis("bopis"),
    CurbsidePickup("curbside_pickup"),
    Hemming("hemming"),
    ReturnsExchanges("returns_exchanges")
}
