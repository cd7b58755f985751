/*
 * Reads and writes the attributes object of a shipping method: key and name are strings, and
 * shippingPrice is a nested object passed to the adapter Moshi returns for ShippingPrice. The
 * nested adapter is fetched once at construction and reused on every call. fromJson returns an
 * object even when the JSON has none of the three keys, with all of them null.
 */
package com.veldevan.shop.model.ngc

import com.veldevan.shop.model.ngc.ShippingMethodMap.ShippingMethodAttributes
import com.veldevan.shop.model.ngc.ShippingMethodMap.ShippingPrice
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingMethodMap_ShippingMethodAttributesJsonAdapter(moshi: Moshi) :
        JsonAdapter<ShippingMethodAttributes>() {
    /**
     * Index 2 here is shippingPrice, the only key whose value is not a plain string.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("key", "name", "shippingPrice")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "key")
    private val shippingPriceAdapter: JsonAdapter<ShippingPrice?> =
            moshi.adapter(ShippingPrice::class.java, emptySet(), "shippingPrice")

    override fun fromJson(reader: JsonReader): ShippingMethodAttributes {
        var key: String? = null
        var name: String? = null
        var shippingPrice: ShippingPrice? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> key = stringAdapter.fromJson(reader)
                1 -> name = stringAdapter.fromJson(reader)
                // The nested read consumes the whole price object, so the loop continues at the
                // next name of this object.
                2 -> shippingPrice = shippingPriceAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ShippingMethodAttributes(
                key = key,
                name = name,
                shippingPrice = shippingPrice
        )
    }

    override fun toJson(writer: JsonWriter, value: ShippingMethodAttributes?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.name("name")
        stringAdapter.toJson(writer, value.name)
        writer.name("shippingPrice")
        shippingPriceAdapter.toJson(writer, value.shippingPrice)
        writer.endObject()
    }

    /**
     * 64 is exactly the length of the result: 21 characters of prefix, 42 of type name and the
     * closing parenthesis.
     */
    override fun toString(): String = buildString(64) {
        append("GeneratedJsonAdapter(").append("ShippingMethodMap.ShippingMethodAttributes").append(')')
    }
}
