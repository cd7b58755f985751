/*
 * Handles the delivery object inside a shipment, which holds two optional date strings,
 * "estimated_date" and "guaranteed_date". One String adapter reads and writes both keys. Values
 * pass through as raw strings with no date parsing, so any text format, or null, is accepted.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

public class NarvarOrderShipmentTrackingAPI_Response_OrderInfo_Shipment_DeliveryJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery>() {
  /**
   * In fromJson, index 0 is estimated_date and index 1 is guaranteed_date.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("estimated_date", "guaranteed_date")

  private val estimatedDateAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "estimatedDate")

  /**
   * 89 is the exact length: the 21-character prefix, the 67-character type name and ')'.
   */
  public override fun toString(): String = buildString(89) {
      append("GeneratedJsonAdapter(").append("NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery"
      ).append(')')
  }

  public override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery {
    var estimatedDate: String? = null
    var guaranteedDate: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> estimatedDate = estimatedDateAdapter.fromJson(reader)
        // This uses the same adapter as estimated_date. If the key repeats, the last value is
        // kept.
        1 -> guaranteedDate = estimatedDateAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // There is no required-field check, so an empty object {} yields a Delivery with both dates
    // null.
    return NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery(
        estimatedDate = estimatedDate,
        guaranteedDate = guaranteedDate,
    )
  }

  public override fun toJson(writer: JsonWriter,
      value: NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("estimated_date")
    estimatedDateAdapter.toJson(writer, value.estimatedDate)
    writer.name("guaranteed_date")
    estimatedDateAdapter.toJson(writer, value.guaranteedDate)
    writer.endObject()
  }
}
