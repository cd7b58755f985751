/*
 * Converts CartMeta to and from a JSON object with one inventoryStatus property, handing that
 * nested object to the InventoryStatus adapter Moshi supplies. Reading collects the value in a
 * local and builds CartMeta once the object ends, while writing always emits the single name.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class CartMetaJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CartMeta>() {
  /**
   * Index 0 here must match the branch in fromJson; selectName returns -1 for any other name.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("inventoryStatus")

  private val inventoryStatusAdapter: JsonAdapter<CartMeta.InventoryStatus> =
      moshi.adapter(CartMeta.InventoryStatus::class.java, emptySet(), "inventoryStatus")

  public override fun fromJson(reader: JsonReader): CartMeta {
    reader.beginObject()
    var inventoryStatus: CartMeta.InventoryStatus? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> inventoryStatus = inventoryStatusAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A missing inventoryStatus stays null, and if the name repeats, the last value read wins.
    return CartMeta(
      inventoryStatus = inventoryStatus
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CartMeta?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("inventoryStatus")
    inventoryStatusAdapter.toJson(writer, value.inventoryStatus)
    writer.endObject()
  }

  public override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("CartMeta").append(')')
  }
}
