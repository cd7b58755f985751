/*
 * Maps one shipment JSON object to the Shipment model and back. Six keys are recognised.
 * carrier_moniker and tracking_number are required non-null strings, while status_code,
 * status_timestamp, delivery and items_info may be absent or null. String fields share adapters:
 * carrierMonikerAdapter handles both required strings and statusCodeAdapter both optional ones, so
 * changing the type or annotations of either adapter affects two keys. The nested delivery object
 * and item list go to adapters that Moshi resolves for those types.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class NarvarOrderShipmentTrackingAPI_Response_OrderInfo_ShipmentJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment>() {
  /**
   * Indices 0 to 5, in this order, are the branches of the when in fromJson. Inserting a key
   * shifts the index of every key after it.
   */
  private val options: JsonReader.Options = JsonReader.Options.of(
      "carrier_moniker",
      "tracking_number",
      "status_code",
      "status_timestamp",
      "delivery",
      "items_info",
  )

  /**
   * The type is declared non-null, but fromJson still guards against a null return for a JSON null
   * and turns it into an error.
   */
  private val carrierMonikerAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "carrierMoniker")

  private val statusCodeAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "statusCode")

  private val deliveryAdapter: JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery?>
      = moshi.adapter(NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery::class.java,
      emptySet(), "delivery")

  private val itemsInfoAdapter: JsonAdapter<List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java,
      NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item::class.java),
      emptySet(), "itemsInfo")

  /**
   * 80 is the exact length: the 21-character prefix, the 58-character type name and ')'.
   */
  public override fun toString(): String = buildString(80) {
      append("GeneratedJsonAdapter(").append("NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment"
      ).append(')')
  }

  public override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment {
    var carrierMoniker: String? = null
    var trackingNumber: String? = null
    var statusCode: String? = null
    var statusTimestamp: String? = null
    var delivery: NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Delivery? = null
    var itemsInfo: List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment.Item>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // The same adapter reads tracking_number on branch 1. Each branch reports its own property
        // and key name when the value is null.
        0 -> carrierMoniker = carrierMonikerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("carrierMoniker",
            "carrier_moniker", reader)

        1 -> trackingNumber = carrierMonikerAdapter.fromJson(reader) ?: throw Util.unexpectedNull("trackingNumber",
            "tracking_number", reader)

        // statusCodeAdapter serves both optional string keys. A JSON null or a missing key leaves
        // the local null without an error.
        2 -> statusCode = statusCodeAdapter.fromJson(reader)
        3 -> statusTimestamp = statusCodeAdapter.fromJson(reader)
        4 -> delivery = deliveryAdapter.fromJson(reader)
        5 -> itemsInfo = itemsInfoAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Required fields are checked only here, after endObject. For example, {"carrier_moniker":"x"}
    // is parsed fully and then fails on tracking_number.
    return NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment(
        carrierMoniker = carrierMoniker ?: throw Util.missingProperty("carrierMoniker", "carrier_moniker",
            reader),
        trackingNumber = trackingNumber ?: throw Util.missingProperty("trackingNumber", "tracking_number",
            reader),
        statusCode = statusCode,
        statusTimestamp = statusTimestamp,
        delivery = delivery,
        itemsInfo = itemsInfo,
    )
  }

  public override fun toJson(writer: JsonWriter,
      value: NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Names are written in a fixed order, and each value goes to the same adapter that reads it.
    writer.beginObject()
    writer.name("carrier_moniker")
    carrierMonikerAdapter.toJson(writer, value.carrierMoniker)
    writer.name("tracking_number")
    carrierMonikerAdapter.toJson(writer, value.trackingNumber)
    writer.name("status_code")
    statusCodeAdapter.toJson(writer, value.statusCode)
    writer.name("status_timestamp")
    statusCodeAdapter.toJson(writer, value.statusTimestamp)
    writer.name("delivery")
    deliveryAdapter.toJson(writer, value.delivery)
    writer.name("items_info")
    itemsInfoAdapter.toJson(writer, value.itemsInfo)
    writer.endObject()
  }
}
