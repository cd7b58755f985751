/*
 * Converts a cart-total JSON object to and from CartAttributes.CartTotal using Moshi streaming
 * calls. fromJson matches each key against a fixed name table, stores the value in a local per
 * field, and builds the object after the closing brace is consumed. toJson writes the same six
 * keys back in table order. Nested shipping and tax objects go through adapters obtained from the
 * Moshi instance. No key is required; an absent key leaves its field null.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartAttributes_CartTotalJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartAttributes.CartTotal>() {
  /**
   * Each name's position is the index selectName returns, so "tax" yields 3 and reaches the tax
   * branch; reordering this list without renumbering the when branches sends values into the wrong
   * fields.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("currencyCode",
      "promotion", "shipping", "tax", "total", "subtotal")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "currencyCode")

  /**
   * Despite its label, this one Double adapter serves promotion, total and subtotal.
   */
  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "promotion")

  private val shippingAdapter: JsonAdapter<CartAttributes.CartTotal.Shipping> =
      moshi.adapter(CartAttributes.CartTotal.Shipping::class.java, emptySet(), "shipping")

  private val taxAdapter: JsonAdapter<CartAttributes.CartTotal.Tax> =
      moshi.adapter(CartAttributes.CartTotal.Tax::class.java, emptySet(), "tax")

  override fun fromJson(reader: JsonReader): CartAttributes.CartTotal {
    var currencyCode: String? = null
    var promotion: Double? = null
    var shipping: CartAttributes.CartTotal.Shipping? = null
    var tax: CartAttributes.CartTotal.Tax? = null
    var total: Double? = null
    var subtotal: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // A repeated key overwrites the earlier read, so the last occurrence wins.
      when (reader.selectName(options)) {
        0 -> currencyCode = stringAdapter.fromJson(reader)
        1 -> promotion = doubleAdapter.fromJson(reader)
        2 -> shipping = shippingAdapter.fromJson(reader)
        3 -> tax = taxAdapter.fromJson(reader)
        4 -> total = doubleAdapter.fromJson(reader)
        5 -> subtotal = doubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CartAttributes.CartTotal(
        currencyCode = currencyCode,
        promotion = promotion,
        shipping = shipping,
        tax = tax,
        total = total,
        subtotal = subtotal
    )
  }

  override fun toJson(writer: JsonWriter, value_: CartAttributes.CartTotal?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Keys go out in table order; whether null-valued keys appear depends on the writer's
    // serializeNulls setting.
    writer.beginObject()
    writer.name("currencyCode")
    stringAdapter.toJson(writer, value_.currencyCode)
    writer.name("promotion")
    doubleAdapter.toJson(writer, value_.promotion)
    writer.name("shipping")
    shippingAdapter.toJson(writer, value_.shipping)
    writer.name("tax")
    taxAdapter.toJson(writer, value_.tax)
    writer.name("total")
    doubleAdapter.toJson(writer, value_.total)
    writer.name("subtotal")
    doubleAdapter.toJson(writer, value_.subtotal)
    writer.endObject()
  }

  /**
   * Capacity 46 is the 21-character prefix, the 24-character type name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(46) {
    append("GeneratedJsonAdapter(").append("CartAttributes.CartTotal").append(')')
  }
}
