/*
 * Nullable model of a discount: id, type and attributes with code, name, state and a list of cart
 * discounts, each with an id, key and name.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
class DiscountMap(
    val attributes: Attributes?,
    val id: String?,
    val type: String?
) {

    @JsonClass(generateAdapter = true)
    data class Attributes(
        val cartDiscounts: List<CartDiscount>?,
        val code: String?,
        val name: String?,
        val state: String?
    )

    @JsonClass(generateAdapter = true)
    data class CartDiscount(
        val id: String?,
        val key: String?,
        val name: String?
    )

    companion object
}
