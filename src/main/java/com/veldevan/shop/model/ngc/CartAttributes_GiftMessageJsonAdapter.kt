/*
 * Reads and writes CartAttributes.GiftMessage, a two-string object keyed by to and from, with one
 * String adapter shared by both fields.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartAttributes_GiftMessageJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartAttributes.GiftMessage>() {
  /**
   * "to" is index 0 and "from" is index 1, matching the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("to", "from")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "to")

  override fun fromJson(reader: JsonReader): CartAttributes.GiftMessage {
    var to: String? = null
    var from: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> to = stringAdapter.fromJson(reader)
        1 -> from = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // A field is null when its key is absent; a duplicated key keeps its last value.
    return CartAttributes.GiftMessage(
        to = to,
        from = from
    )
  }

  /**
   * Writes "to" before "from". A null value_ is rejected outright, so callers holding nullable
   * values need the nullSafe wrapper named in the message.
   */
  override fun toJson(writer: JsonWriter, value_: CartAttributes.GiftMessage?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("to")
    stringAdapter.toJson(writer, value_.to)
    writer.name("from")
    stringAdapter.toJson(writer, value_.from)
    writer.endObject()
  }

  /**
   * Capacity 48 covers the 21 prefix characters, the 26-character type name and the closing
   * parenthesis.
   */
  override fun toString(): String = buildString(48) {
    append("GeneratedJsonAdapter(").append("CartAttributes.GiftMessage").append(')')
  }
}
