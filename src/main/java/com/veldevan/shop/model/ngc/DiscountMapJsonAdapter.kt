/*
 * Maps DiscountMap to and from a JSON object with attributes, id and type. The nested attributes
 * object goes to the Attributes adapter from Moshi, while id and type share one String adapter.
 * fromJson gathers values in locals while looping over names, skips any it does not know, and
 * builds the object after endObject.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class DiscountMapJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiscountMap>() {
  /**
   * Indices 0, 1 and 2 follow this order and must stay aligned with the branches in fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")

  private val attributesAdapter: JsonAdapter<DiscountMap.Attributes> =
      moshi.adapter(DiscountMap.Attributes::class.java, emptySet(), "attributes")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  public override fun fromJson(reader: JsonReader): DiscountMap {
    reader.beginObject()
    var attributes: DiscountMap.Attributes? = null
    var id: String? = null
    var type: String? = null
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
    return DiscountMap(
      attributes = attributes,
      id = id,
      type = type
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: DiscountMap?) {
    // A null value is rejected, so callers that need null support wrap this adapter with
    // nullSafe().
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

  public override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("DiscountMap").append(')')
  }
}
