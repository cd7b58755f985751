/*
 * Reads and writes CartMeta.InventoryStatus as a JSON object with status and message strings. Both
 * fields share one String adapter. Names are matched by index against the options list, unknown
 * ones are skipped, and the object is built only after endObject.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class CartMeta_InventoryStatusJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<CartMeta.InventoryStatus>() {
  /**
   * The order sets the indices, status 0 and message 1, matching the when branches below.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("status", "message")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "status")

  public override fun fromJson(reader: JsonReader): CartMeta.InventoryStatus {
    reader.beginObject()
    var status: String? = null
    var message: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> status = stringAdapter.fromJson(reader)
        1 -> message = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CartMeta.InventoryStatus(
      status = status,
      message = message
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: CartMeta.InventoryStatus?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    // Output order is fixed as status then message, whatever order the input had.
    writer.name("status")
    stringAdapter.toJson(writer, value.status)
    writer.name("message")
    stringAdapter.toJson(writer, value.message)
    writer.endObject()
  }

  public override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("CartMeta.InventoryStatus").append(')')
  }
}
