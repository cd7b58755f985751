/*
 * Converts PostGuestAddressResponse to and from a JSON object with one recognised key, data. Its
 * value goes through the GuestAddressMap adapter that Moshi supplies, and any other key is
 * skipped.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class PostGuestAddressResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<PostGuestAddressResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("data")

  private val dataAdapter: JsonAdapter<GuestAddressMap> = moshi.adapter(GuestAddressMap::class.java,
      emptySet(), "data")

  override fun fromJson(reader: JsonReader): PostGuestAddressResponse {
    reader.beginObject()
    // Null until "data" appears. A JSON null for it fails immediately in the loop, and an object
    // lacking the key fails with missingProperty once the closing brace is consumed.
    var data_: GuestAddressMap? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          reader.skipName()
          reader.skipValue()
        }
        0 -> data_ = dataAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data", reader)
      }
    }
    reader.endObject()
    return PostGuestAddressResponse(
        data = data_ ?: throw Util.missingProperty("data_", "data", reader)
    )
  }

  /**
   * Writing a null response throws NullPointerException; the nullSafe wrapper is required to emit
   * JSON null.
   */
  override fun toJson(writer: JsonWriter, value_: PostGuestAddressResponse?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("data")
    dataAdapter.toJson(writer, value_.data)
    writer.endObject()
  }

  override fun toString(): String = "GeneratedJsonAdapter(PostGuestAddressResponse)"
}
