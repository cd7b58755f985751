/*
 * Reads and writes JsonApiErrorObject as a JSON object using Moshi, with one shared String adapter
 * for all five fields. Decoding matches each key against a fixed option table and assigns the
 * value by its index. Encoding writes the keys in that same order.
 */
package com.veldevan.shop.network.jsonapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class JsonApiErrorObjectJsonAdapter(moshi: Moshi) : JsonAdapter<JsonApiErrorObject>() {
    /**
     * The indexes here must match the when branches in fromJson, from 0 for code through 4 for
     * title.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("code", "detail", "resourceId", "status", "title")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "code")
    override fun fromJson(reader: JsonReader): JsonApiErrorObject {
        reader.beginObject()
        var code: String? = null
        var detail: String? = null
        var resourceId: String? = null
        var status: String? = null
        var title: String? = null
        while (reader.hasNext()) {
            // selectName returns the option index, or -1 for a key not in the table, whose name
            // and value are then skipped. A repeated key overwrites the earlier value, and a
            // missing key leaves the field null.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> code = stringAdapter.fromJson(reader)
                1 -> detail = stringAdapter.fromJson(reader)
                2 -> resourceId = stringAdapter.fromJson(reader)
                3 -> status = stringAdapter.fromJson(reader)
                4 -> title = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return JsonApiErrorObject(code, detail, resourceId, status, title)
    }

    override fun toJson(
        writer: JsonWriter,
        value_: JsonApiErrorObject?,
    ) {
        // A null value is refused rather than written, so callers that need a JSON null wrap this
        // adapter with nullSafe.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        stringAdapter.toJson(writer, value_.code)
        writer.name("detail")
        stringAdapter.toJson(writer, value_.detail)
        writer.name("resourceId")
        stringAdapter.toJson(writer, value_.resourceId)
        writer.name("status")
        stringAdapter.toJson(writer, value_.status)
        writer.name("title")
        stringAdapter.toJson(writer, value_.title)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(JsonApiErrorObject)"
    }
}
