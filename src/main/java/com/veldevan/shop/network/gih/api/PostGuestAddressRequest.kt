/*
 * Wraps a single GuestAddressMap as the data property for JSON conversion.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class PostGuestAddressRequest(
    val data: GuestAddressMap
)
