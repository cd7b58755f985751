/*
 * Converts ShippingAddressMap to and from a JSON object with the keys attributes, id and type. The
 * nested attributes object goes to the adapter Moshi resolves for ShippingAddressMap.Attributes,
 * and both strings share one String adapter. Parsing builds the instance after endObject, so
 * absent keys stay null, unknown keys are skipped and a repeated key keeps its last value. Writing
 * emits the three keys in a fixed order.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

class ShippingAddressMapJsonAdapter(moshi: Moshi) : JsonAdapter<Any>() {
    /**
     * A name's position in this list is the index selectName returns, matched by the 0, 1 and 2
     * branches below.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(*arrayOf("attributes", "id", "type"))

    private val attributesAdapter: JsonAdapter<ShippingAddressMap.Attributes?> =
        moshi.adapter(ShippingAddressMap.Attributes::class.java, emptySet(), "attributes")
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "id")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): ShippingAddressMap {
        reader.beginObject()
        var attributes: ShippingAddressMap.Attributes? = null
        var id: String? = null
        var type: String? = null
        while (reader.hasNext()) {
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
        return ShippingAddressMap(
            attributes = attributes,
            id = id,
            type = type
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Any?) {
        // Null throws with this message, so wrap the adapter in nullSafe() to allow writing JSON
        // null.
        val map = value_ as ShippingAddressMap?
            ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("attributes")
        attributesAdapter.toJson(writer, map.attributes)
        writer.name("id")
        stringAdapter.toJson(writer, map.id)
        writer.name("type")
        stringAdapter.toJson(writer, map.type)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(ShippingAddressMap)"
    }
}
