/*
 * Converts an order-info JSON object, with its "order_items" and "shipments" arrays, to and from
 * the OrderInfo model through Moshi. Each array goes to a list adapter taken from the Moshi
 * instance, so each element is parsed by whatever adapter Moshi resolves for OrderItem or
 * Shipment. Both fields are optional when read: an absent key or a JSON null leaves the field
 * null. toJson writes both names in a fixed order and rejects a null OrderInfo.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class NarvarOrderShipmentTrackingAPI_Response_OrderInfoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo>() {
  /**
   * The key order here sets the index that selectName returns in fromJson: 0 for order_items and 1
   * for shipments.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("order_items", "shipments")

  private val orderItemsAdapter: JsonAdapter<List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java,
      NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem::class.java), emptySet(),
      "orderItems")

  private val shipmentsAdapter: JsonAdapter<List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment>?>
      = moshi.adapter(Types.newParameterizedType(List::class.java,
      NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment::class.java), emptySet(),
      "shipments")

  /**
   * The buffer size of 71 is the exact length of the result: the 21-character prefix, the
   * 49-character type name and the closing parenthesis.
   */
  public override fun toString(): String = buildString(71) {
      append("GeneratedJsonAdapter(").append("NarvarOrderShipmentTrackingAPI.Response.OrderInfo"
      ).append(')')
  }

  public override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.OrderInfo {
    var orderItems: List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.OrderItem>? = null
    var shipments: List<NarvarOrderShipmentTrackingAPI.Response.OrderInfo.Shipment>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // selectName consumes a name that matches and returns its index. On -1 the name is left
      // unread, so both the name and its value must be skipped. If a key repeats, the later value
      // overwrites the earlier one.
      when (reader.selectName(options)) {
        0 -> orderItems = orderItemsAdapter.fromJson(reader)
        1 -> shipments = shipmentsAdapter.fromJson(reader)
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return NarvarOrderShipmentTrackingAPI.Response.OrderInfo(
        orderItems = orderItems,
        shipments = shipments,
    )
  }

  public override fun toJson(writer: JsonWriter, value: NarvarOrderShipmentTrackingAPI.Response.OrderInfo?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("order_items")
    orderItemsAdapter.toJson(writer, value.orderItems)
    writer.name("shipments")
    shipmentsAdapter.toJson(writer, value.shipments)
    writer.endObject()
    }
}
