/*
 * Moshi adapter for JsonApiResourceObject, whose attribute type comes from the single type
 * argument given at construction. The attributes payload goes through an adapter resolved from
 * that type, while id and type share one String adapter. Reading maps keys by option index, and
 * writing emits attributes, id and type in that order.
 */
package com.veldevan.shop.network.jsonapi

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

import java.lang.reflect.Type

class JsonApiResourceObjectJsonAdapter<T>(moshi: Moshi, types: Array<out Type>) :
    JsonAdapter<JsonApiResourceObject<T>>() {
    init {
        // T needs exactly one Type: for JsonApiResourceObject<List<String>>, types is
        // [List<String>], and types[0] below relies on this.
        require(types.size == 1) {
            "TypeVariable mismatch: Expecting 1 type for generic type variables [T], but received ${types.size}"
        }
    }

    private val options: JsonReader.Options = JsonReader.Options.of("attributes", "id", "type")
    private val attributesAdapter: JsonAdapter<T> = moshi.adapter(types[0], emptySet(), "attributes")
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "id")
    override fun fromJson(reader: JsonReader): JsonApiResourceObject<T> {
        reader.beginObject()
        var attributes: T? = null
        var id: String? = null
        var type: String? = null
        while (reader.hasNext()) {
            // Index 0 decodes attributes with the T adapter, and 1 and 2 use the String adapter.
            // Unknown keys are skipped whole, and absent keys stay null.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> attributes = attributesAdapter.fromJson(reader)
                1 -> id = stringAdapter.fromJson(reader)
                2 -> type = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return JsonApiResourceObject<T>(attributes, id, type)
    }

    override fun toJson(
        writer: JsonWriter,
        value_: JsonApiResourceObject<T>?,
    ) {
        // A null value is refused here, so wrap this adapter with nullSafe to write a JSON null.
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

    override fun toString(): String {
        return "GeneratedJsonAdapter(JsonApiResourceObject)"
    }
}
