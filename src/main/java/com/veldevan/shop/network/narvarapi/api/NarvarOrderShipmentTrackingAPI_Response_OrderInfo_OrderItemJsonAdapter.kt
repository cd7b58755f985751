/*
 * Reads and writes a single order line item whose only field is the required string "sku". A JSON
 * null for sku fails as an unexpected null as soon as it is read. A missing sku key fails as a
 * missing property, but only after the whole object has been consumed.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class NarvarOrderShipmentTrackingAPI_Response_OrderInfo_OrderItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sku")

  private val skuAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sku")

  /**
   * 81 is the exact length: the 21-character prefix, the 59-character type name and ')'.
   */
  public override fun toString(): String = buildString(81) {
      append("GeneratedJsonAdapter(").append("NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem"
      ).append(')')
  }

  public override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem {
    var sku: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The ?: turns a JSON null into an error at once, and the error names both the Kotlin
        // property and the JSON key.
        0 -> sku = skuAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sku", "sku", reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs after endObject. For example, {"id":1} is read and skipped fully, then fails
    // because sku is missing.
    return NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem(
        sku = sku ?: throw Util.missingProperty("sku", "sku", reader),
    )
  }

  public override fun toJson(writer: JsonWriter,
      value: NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sku")
    skuAdapter.toJson(writer, value.sku)
    writer.endObject()
  }
}
