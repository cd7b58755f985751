/*
 * Converts a ShippingMethodMap to and from a JSON object with the keys id and attributes. fromJson
 * reads the id through Moshi's String adapter and hands the attributes object to whatever adapter
 * Moshi supplies for ShippingMethodAttributes, so the nested key, name and price are decoded
 * there. toJson mirrors this, writing id first and then attributes.
 */
package com.veldevan.shop.model.ngc

import com.veldevan.shop.model.ngc.ShippingMethodMap.ShippingMethodAttributes
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingMethodMapJsonAdapter(moshi: Moshi) : JsonAdapter<ShippingMethodMap>() {
    /**
     * selectName returns 0 for id and 1 for attributes, matching the when branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("id", "attributes")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "id")
    private val attributesAdapter: JsonAdapter<ShippingMethodAttributes?> =
            moshi.adapter(ShippingMethodAttributes::class.java, emptySet(), "attributes")

    override fun fromJson(reader: JsonReader): ShippingMethodMap {
        var id: String? = null
        var attributes: ShippingMethodAttributes? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> id = stringAdapter.fromJson(reader)
                1 -> attributes = attributesAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ShippingMethodMap(
                id = id,
                attributes = attributes
        )
    }

    override fun toJson(writer: JsonWriter, value: ShippingMethodMap?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("id")
        stringAdapter.toJson(writer, value.id)
        writer.name("attributes")
        // Nested writing is delegated, so changes to the price layout belong in the attributes and
        // price adapters rather than here.
        attributesAdapter.toJson(writer, value.attributes)
        writer.endObject()
    }

    override fun toString(): String = buildString(37) {
        append("GeneratedJsonAdapter(").append("ShippingMethodMap").append(')')
    }
}
