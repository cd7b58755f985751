/*
 * One product line of an Awin conversion, serialized by the generated Moshi adapter; prices and
 * amounts are strings, and only productTotalAmount can be reassigned.
 */
package com.veldevan.shop.network.awin

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class AwinConversionItem(
    val productId: String,
    val productName: String?,
    val productItemPrice: String,
    val productQuantity: Int,
    val productSku: String?,
    val commissionGroupCode: AwinCommissionGroupCode,
    val productCategory: String?,
    val productGender: String?,
    var productTotalAmount: String)
