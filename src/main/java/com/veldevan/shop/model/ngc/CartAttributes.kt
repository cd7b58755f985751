/*
 * Holds cart attributes decoded from JSON by Moshi: top-level cart fields plus a nested CartTotal,
 * which in turn nests Shipping and Tax. Every property is nullable, so a missing key leaves that
 * property null instead of failing. @Json annotations map wire keys to shorter property names, as
 * with lllResourceId becoming resourceId.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass
import java.util.Date

@JsonClass(generateAdapter = true)
class CartAttributes(
    val cartTotal: CartTotal?,
    val cartType: String?,
    val channel: String?,
    val createdAt: Date?,
    val lastModifiedAt: Date?,
    val deliveryType: String?,
    @Json(name = "lllResourceId") val resourceId: String?,
    val totalQuantity: Int?,
    val version: Int?,
    val state: String?,
    val orderNumber: String?,
) {
    /**
     * Amounts are plain nullable Doubles. currencyCode here and in Tax are separate fields, filled
     * independently.
     */
    @JsonClass(generateAdapter = true)
    class CartTotal(
        val currencyCode: String?,
        val promotion: Double?,
        val shipping: Shipping?,
        val tax: Tax?,
        val total: Double?,
        val subtotal: Double?,
    ) {
        @JsonClass(generateAdapter = true)
        data class Shipping(
            val total: Double?,
        )

        @JsonClass(generateAdapter = true)
        data class Tax(
            val currencyCode: String?,
            val merchandiseTax: Double?,
            val shippingTax: Double?,
            @Json(name = "cityTax") val city: Double?,
            @Json(name = "countryTax") val country: Double?,
            @Json(name = "countyTax") val county: Double?,
            @Json(name = "districtTax") val district: Double?,
            @Json(name = "gstamount") val gst: Double?,
            @Json(name = "hstamount") val hst: Double?,
            @Json(name = "pstamount") val pst: Double?,
            @Json(name = "qstamount") val qst: Double?,
            @Json(name = "stateTax") val state: Double?,
            val total: Double?,
        )
    }

    /**
     * No CartAttributes property refers to GiftMessage; it is decoded only where its own type is
     * requested.
     */
    @JsonClass(generateAdapter = true)
    class GiftMessage(
        val to: String?,
        val from: String?,
    )
}
