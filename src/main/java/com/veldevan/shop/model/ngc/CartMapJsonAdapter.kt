/*
 * Converts an object with attributes, id and type keys into CartMap and back. The attributes body
 * goes to whatever adapter Moshi supplies for CartAttributes, and both strings go through a single
 * String adapter.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartMapJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartMap>() {
  private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")

  private val attributesAdapter: JsonAdapter<CartAttributes> =
      moshi.adapter(CartAttributes::class.java, emptySet(), "attributes")

  /**
   * This one adapter reads and writes both id and type, despite its id label.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  override fun fromJson(reader: JsonReader): CartMap {
    var attributes: CartAttributes? = null
    var id: String? = null
    var type: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> attributes = attributesAdapter.fromJson(reader)
        1 -> id = stringAdapter.fromJson(reader)
        2 -> type = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Absent keys pass null here, and the constructor forwards all three values to the base class.
    return CartMap(
        attributes = attributes,
        id = id,
        type = type
    )
  }

  /**
   * Reads attributes, id and type back through the base-class properties and writes them in the
   * same order as the name table.
   */
  override fun toJson(writer: JsonWriter, value_: CartMap?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attributes")
    attributesAdapter.toJson(writer, value_.attributes)
    writer.name("id")
    stringAdapter.toJson(writer, value_.id)
    writer.name("type")
    stringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(CartMap)"
}
