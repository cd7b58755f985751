/*
 * Converts one shipped item, a required "sku" string plus an optional integer "quantity", to and
 * from the Item model. quantity uses the boxed integer type, so a JSON null or a missing key
 * becomes Kotlin null rather than zero. A null sku fails when it is read, and a missing sku fails
 * after the object is closed.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class NarvarOrderShipmentTrackingAPI_Response_OrderInfo_Shipment_ItemJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item>() {
  private val options: JsonReader.Options = JsonReader.Options.of("sku", "quantity")

  private val skuAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "sku")

  /**
   * The boxed java.lang.Integer class keeps the adapter's type nullable, matching Int? in the
   * model.
   */
  private val quantityAdapter: JsonAdapter<Int?> = moshi.adapter(Int::class.javaObjectType, emptySet(),
      "quantity")

  /**
   * 85 is the exact length: the 21-character prefix, the 63-character type name and ')'.
   */
  public override fun toString(): String = buildString(85) {
      append("GeneratedJsonAdapter(").append("NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item"
      ).append(')')
  }

  public override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item {
    var sku: String? = null
    var quantity: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> sku = skuAdapter.fromJson(reader) ?: throw Util.unexpectedNull("sku", "sku", reader)
        // Unlike sku, a null quantity is kept rather than rejected.
        1 -> quantity = quantityAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This check runs after endObject. For example, {"quantity":3} is consumed fully and then
    // throws because sku is missing.
    return NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item(
        sku = sku ?: throw Util.missingProperty("sku", "sku", reader),
        quantity = quantity,
    )
  }

  public override fun toJson(writer: JsonWriter,
      value: NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("sku")
    skuAdapter.toJson(writer, value.sku)
    writer.name("quantity")
    quantityAdapter.toJson(writer, value.quantity)
    writer.endObject()
  }
}
