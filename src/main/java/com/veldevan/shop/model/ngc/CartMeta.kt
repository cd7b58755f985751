/*
 * Holds a nullable inventory status of two nullable strings; both classes get generated Moshi
 * adapters.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class CartMeta(
  val inventoryStatus: InventoryStatus?
) {
  @JsonClass(generateAdapter = true)
  data class InventoryStatus(
    val status: String?,
    val message: String?
  )
}
