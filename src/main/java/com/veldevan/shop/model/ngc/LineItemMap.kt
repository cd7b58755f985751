/*
 * Describes a line item as Moshi-decoded JSON: an id and type wrapping attributes that nest
 * availability, a SKU with images and prices, and ship-to or ship-from details built from the
 * shared Address and Store types. Every property is nullable, so absent or null keys decode to
 * null instead of failing, and callers must null-check each level.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class LineItemMap(
    val attributes: LineItemAttributes?,
    val id: String?,
    val type: String?
) {
    /**
     * The item's own skuId and sku.skuId are separate fields, and nothing here keeps them equal.
     * Both shipping lists use ShippingDetails and may contain null entries.
     */
    @JsonClass(generateAdapter = true)
    data class LineItemAttributes(
        val availability: Availability?,
        val fulfillmentType: String?,
        val productId: String?,
        val productName: String?,
        val quantity: Int?,
        val sku: Sku?,
        val skuId: String?,
        val shipToDetails: List<ShippingDetails?>?,
        val splitShipping: Boolean?,
        val shipFromDetails: List<ShippingDetails?>?,
        val shippingMethod: ShippingMethodMap?,
    )

    @JsonClass(generateAdapter = true)
    data class Availability(
        val isInStock: Boolean?,
        val availableQuantity: Int?,
    )

    @JsonClass(generateAdapter = true)
    data class Sku(
        val colorCode: String?,
        val colorDescription: String?,
        val images: List<Image?>?,
        val lineItemPrice: LineItemPrice?,
        val nonReturnable: Boolean?,
        val onSale: Boolean?,
        val size: String?,
        val skuId: String?
    ) {
        @JsonClass(generateAdapter = true)
        data class Image(
            val url: String?
        )
    }

    /**
     * Amounts are plain Doubles, and nothing ties total to the list, sale, discount or tax values.
     */
    @JsonClass(generateAdapter = true)
    data class LineItemPrice(
        val currencyCode: String?,
        val discount: Double?,
        val listPrice: Double?,
        val salePrice: Double?,
        val tax: Double?,
        val total: Double?
    )

    @JsonClass(generateAdapter = true)
    data class Address(
        val key: String?,
        val addressLine1: String?,
        val addressLine2: String?,
        val city: String?,
        val country: String?,
        val deliveryNote: String?,
        val firstName: String?,
        val lastName: String?,
        val middleName: String?,
        val phoneNumber: String?,
        val postalCode: String?,
        val state: String?
    )

    /**
     * shipAddress and store are both optional, and nothing here requires exactly one of them.
     */
    @JsonClass(generateAdapter = true)
    data class ShippingDetails(
        val quantity: Int?,
        val shipAddress: Address?,
        val store: Store?
    )

    @JsonClass(generateAdapter = true)
    data class Store(
        val storeId: String?,
        val address: Address?
    )

    /**
     * The empty companion lets extension members be declared as LineItemMap.Companion functions.
     */
    companion object
}
