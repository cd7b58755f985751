/*
 * Reads and writes DiscountMap.CartDiscount, a JSON object of three strings, id, key and name, all
 * handled by one String adapter. Reading loops over the object's names, keeps the last value seen
 * for each known one and skips the rest. Writing always emits the three names in that order.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

internal class DiscountMap_CartDiscountJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiscountMap.CartDiscount>() {
  /**
   * These positions give the selectName results 0, 1 and 2 used by fromJson.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("id", "key", "name")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "id")

  public override fun fromJson(reader: JsonReader): DiscountMap.CartDiscount {
    reader.beginObject()
    var id: String? = null
    var key: String? = null
    var name: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> id = stringAdapter.fromJson(reader)
        1 -> key = stringAdapter.fromJson(reader)
        2 -> name = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DiscountMap.CartDiscount(
      id = id,
      key = key,
      name = name
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: DiscountMap.CartDiscount?) {
    // Null input throws, so wrap the adapter with nullSafe() to allow writing null.
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("id")
    stringAdapter.toJson(writer, value.id)
    writer.name("key")
    stringAdapter.toJson(writer, value.key)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.endObject()
  }

  /**
   * The returned label only names the target type and has no part in encoding.
   */
  public override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("DiscountMap.CartDiscount").append(')')
  }
}
