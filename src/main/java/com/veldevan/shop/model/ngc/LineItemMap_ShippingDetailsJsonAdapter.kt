/*
 * Converts a LineItemMap.ShippingDetails to and from JSON: a quantity plus an optional ship
 * address and store, with each nested object handed to its own Moshi adapter. The shipToDetails
 * and shipFromDetails lists in the attributes adapter hold values of this type.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LineItemMap_ShippingDetailsJsonAdapter(moshi: Moshi) :
    JsonAdapter<LineItemMap.ShippingDetails>() {
  private val options: JsonReader.Options = JsonReader.Options.of("quantity", "shipAddress", "store")

  private val integerAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaObjectType,
      emptySet(), "quantity")

  private val addressAdapter: JsonAdapter<LineItemMap.Address> =
      moshi.adapter<LineItemMap.Address>(LineItemMap.Address::class.java, emptySet(), "shipAddress")

  private val storeAdapter: JsonAdapter<LineItemMap.Store> =
      moshi.adapter<LineItemMap.Store>(LineItemMap.Store::class.java, emptySet(), "store")

  override fun fromJson(reader: JsonReader): LineItemMap.ShippingDetails {
    var quantity: Int? = null
    var shipAddress: LineItemMap.Address? = null
    var store: LineItemMap.Store? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> quantity = integerAdapter.fromJson(reader)
        1 -> shipAddress = addressAdapter.fromJson(reader)
        // shipAddress and store may both be present, either one may be present, or neither. The
        // result keeps whatever appeared and leaves the rest null.
        2 -> store = storeAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LineItemMap.ShippingDetails(
        quantity = quantity,
        shipAddress = shipAddress,
        store = store
    )
  }

  override fun toJson(writer: JsonWriter, value: LineItemMap.ShippingDetails?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys are written in the options order quantity, shipAddress, store, and each nested value is
    // written as a nested JSON object by its adapter.
    writer.beginObject()
    writer.name("quantity")
    integerAdapter.toJson(writer, value.quantity)
    writer.name("shipAddress")
    addressAdapter.toJson(writer, value.shipAddress)
    writer.name("store")
    storeAdapter.toJson(writer, value.store)
    writer.endObject()
  }

  /**
   * The label is 49 characters long, which fits within the initial capacity of 55.
   */
  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap.ShippingDetails").append(")")
  }
}
