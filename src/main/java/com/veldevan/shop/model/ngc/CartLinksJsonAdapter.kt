/*
 * Parses any JSON object into a field-less CartLinks and writes it back as an empty object.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartLinksJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartLinks>() {
  /**
   * With no names in the table, selectName returns -1 for every key, so fromJson skips each member
   * and keeps nothing.
   */
  private val options: JsonReader.Options = JsonReader.Options.of()

  override fun fromJson(reader: JsonReader): CartLinks {
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CartLinks(
    )
  }

  /**
   * Output is always {}, regardless of what was parsed.
   */
  override fun toJson(writer: JsonWriter, value_: CartLinks?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(CartLinks)"
}
