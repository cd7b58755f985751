/*
 * Converts GuestAddressMap to and from JSON with Moshi's streaming reader and writer. The
 * constructor fetches one delegate adapter per property. fromJson matches each key against a fixed
 * name table, hands its value to the matching delegate, and afterwards requires type and
 * attributes. toJson writes the three keys in fixed order through the same delegates.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class GuestAddressMapJsonAdapter(moshi: Moshi) : JsonAdapter<GuestAddressMap>() {
    /**
     * Positions set the codes selectName returns (0 id, 1 type, 2 attributes), and the branches in
     * fromJson depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "type", "attributes")

    private val idAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "id")

    private val typeAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, kotlin.collections.emptySet(), "type")

    private val attributesAdapter: JsonAdapter<GuestAddressMap.AddressAttributes> =
        moshi.adapter(GuestAddressMap.AddressAttributes::class.java, kotlin.collections.emptySet(), "attributes")

    override fun fromJson(reader: JsonReader): GuestAddressMap {
        var id: String? = null
        var type: String? = null
        var attributes: GuestAddressMap.AddressAttributes? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Keys may arrive in any order, and a repeated key keeps its last value.
            when (reader.selectName(options)) {
                0 -> id = idAdapter.fromJson(reader)
                // An explicit JSON null fails here for type or attributes, while id may be null.
                1 -> type = typeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("type", "type", reader)
                2 -> attributes = attributesAdapter.fromJson(reader) ?: throw Util.unexpectedNull("attributes",
                        "attributes", reader)
                -1 -> {
                    // selectName returns -1 without consuming an unknown name, so both the name
                    // and its value are skipped.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appeared leaves its local null, so a missing type or attributes throws
        // only after the whole object is read.
        return GuestAddressMap(
                id = id,
                type = type ?: throw Util.missingProperty("type", "type", reader),
                attributes = attributes ?: throw Util.missingProperty("attributes", "attributes", reader)
                )
    }

    override fun toJson(writer: JsonWriter, value: GuestAddressMap?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        idAdapter.toJson(writer, value.id)
        writer.name("type")
        typeAdapter.toJson(writer, value.type)
        writer.name("attributes")
        attributesAdapter.toJson(writer, value.attributes)
        writer.endObject()
    }

    /**
     * The 40 is only an initial capacity for the builder.
     */
    override fun toString(): String = buildString(40) {
        append("GeneratedJsonAdapter(").append("GuestAddressMap").append(')')
    }
}
