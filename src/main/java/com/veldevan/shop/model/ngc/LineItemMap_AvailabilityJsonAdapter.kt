/*
 * Maps a LineItemMap.Availability to and from a JSON object that holds an in-stock flag and an
 * available quantity. Each key is read with a boxed Boolean or Int adapter obtained from Moshi,
 * and writing puts out isInStock before availableQuantity.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LineItemMap_AvailabilityJsonAdapter(moshi: Moshi) :
    JsonAdapter<LineItemMap.Availability>() {
  private val options: JsonReader.Options = JsonReader.Options.of("isInStock",
      "availableQuantity")

  /**
   * javaObjectType asks Moshi for the boxed java.lang.Boolean adapter, which matches the nullable
   * Boolean this class stores; the Int adapter below does the same for Integer.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaObjectType,
      emptySet(), "isInStock")

  private val integerAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaObjectType,
      emptySet(), "availableQuantity")

  override fun fromJson(reader: JsonReader): LineItemMap.Availability {
    var isInStock: Boolean? = null
    var availableQuantity: Int? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> isInStock = booleanAdapter.fromJson(reader)
        // The Int adapter needs a number that an Int can hold exactly. 5 or 5.0 are read as 5,
        // while 2.5 or 3000000000 make it throw.
        1 -> availableQuantity = integerAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LineItemMap.Availability(
        isInStock = isInStock,
        availableQuantity = availableQuantity
    )
  }

  override fun toJson(writer: JsonWriter, value: LineItemMap.Availability?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("isInStock")
    booleanAdapter.toJson(writer, value.isInStock)
    writer.name("availableQuantity")
    integerAdapter.toJson(writer, value.availableQuantity)
    writer.endObject()
  }

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap.Availability").append(")")
  }
}
