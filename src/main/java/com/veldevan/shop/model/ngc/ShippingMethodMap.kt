/*
 * Models a shipping method: an id and attributes holding key, name and a price of total, discount
 * and currency code, every field nullable so partial JSON still parses.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class ShippingMethodMap(
    val id: String?,
    val attributes: ShippingMethodAttributes?
) {
    @JsonClass(generateAdapter = true)
    data class ShippingMethodAttributes(
        val key: String?,
        val name: String?,
        val shippingPrice: ShippingPrice?
    )

    @JsonClass(generateAdapter = true)
    data class ShippingPrice(
        val total: Double?,
        val discount: Double?,
        val currencyCode: String?
    )
}
