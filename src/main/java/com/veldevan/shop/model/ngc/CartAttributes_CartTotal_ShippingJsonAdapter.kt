/*
 * Reads and writes CartAttributes.CartTotal.Shipping, a JSON object whose only recognised key is
 * total, using the same select-then-skip loop as the other cart adapters.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartAttributes_CartTotal_ShippingJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartAttributes.CartTotal.Shipping>() {
  private val options: JsonReader.Options = JsonReader.Options.of("total")

  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "total")

  override fun fromJson(reader: JsonReader): CartAttributes.CartTotal.Shipping {
    var total: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Any key other than total, including a nested object or array, is skipped whole, so extra
      // fields do not stop the parse.
      when (reader.selectName(options)) {
        0 -> total = doubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CartAttributes.CartTotal.Shipping(
        total = total
    )
  }

  override fun toJson(writer: JsonWriter, value_: CartAttributes.CartTotal.Shipping?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("total")
    doubleAdapter.toJson(writer, value_.total)
    writer.endObject()
  }

  /**
   * Capacity 55 equals the 21-character prefix, the 33-character type name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(55) {
    append("GeneratedJsonAdapter(").append("CartAttributes.CartTotal.Shipping").append(')')
  }
}
