/*
 * Converts a JSON object with the keys attributes, id and type into a LineItemMap and back.
 * Reading matches each key against the options table and passes its value to the nested attributes
 * adapter or the shared String adapter. Writing emits the keys in that fixed order. Both field
 * adapters are taken from the Moshi instance once, at construction, and reused on every call.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LineItemMapJsonAdapter(moshi: Moshi) : JsonAdapter<LineItemMap>() {
  /**
   * The position of a name here is the index selectName returns, so the when branches below must
   * follow this order.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")

  private val attributesAdapter: JsonAdapter<LineItemMap.LineItemAttributes> =
      moshi.adapter<LineItemMap.LineItemAttributes>(LineItemMap.LineItemAttributes::class.java,
      emptySet(), "attributes")

  /**
   * The one String adapter serves both id and type; the name passed is only the first field that
   * uses it.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "id")

  override fun fromJson(reader: JsonReader): LineItemMap {
    var attributes: LineItemMap.LineItemAttributes? = null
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
          // selectName returned -1 without consuming the name, so the name is skipped first.
          // skipValue then drops the whole value, including any nested object or array, so the
          // loop stays aligned on the next key.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LineItemMap(
        attributes = attributes,
        id = id,
        type = type
    )
  }

  override fun toJson(writer: JsonWriter, value: LineItemMap?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("attributes")
    attributesAdapter.toJson(writer, value.attributes)
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("type")
    stringAdapter.toJson(writer, value.type)
    writer.endObject()
  }

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap").append(")")
  }
}
