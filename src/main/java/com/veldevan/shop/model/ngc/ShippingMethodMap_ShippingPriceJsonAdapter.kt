/*
 * Reads and writes the price of a shipping method as a JSON object with numeric total and discount
 * and a string currencyCode. Both numbers share one Double adapter. fromJson skips unknown keys
 * and leaves missing ones null, and toJson writes total, discount and currencyCode in that order.
 */
package com.veldevan.shop.model.ngc

import com.veldevan.shop.model.ngc.ShippingMethodMap.ShippingPrice
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingMethodMap_ShippingPriceJsonAdapter(moshi: Moshi) :
        JsonAdapter<ShippingPrice>() {
    private val options: JsonReader.Options = JsonReader.Options.of("total", "discount",
            "currencyCode")
    /**
     * javaObjectType asks Moshi for the boxed Double adapter, so a JSON null maps to null; the
     * primitive double class would give an adapter that rejects null.
     */
    private val doubleAdapter: JsonAdapter<Double?> =
            moshi.adapter(Double::class.javaObjectType, emptySet(), "total")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "currencyCode")

    override fun fromJson(reader: JsonReader): ShippingPrice {
        var total: Double? = null
        var discount: Double? = null
        var currencyCode: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // Example: {"total":5.5,"currencyCode":"EUR"} gives total 5.5, discount null and
                // currencyCode EUR.
                0 -> total = doubleAdapter.fromJson(reader)
                1 -> discount = doubleAdapter.fromJson(reader)
                2 -> currencyCode = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return ShippingPrice(
                total = total,
                discount = discount,
                currencyCode = currencyCode
        )
    }

    override fun toJson(writer: JsonWriter, value: ShippingPrice?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("total")
        doubleAdapter.toJson(writer, value.total)
        writer.name("discount")
        doubleAdapter.toJson(writer, value.discount)
        writer.name("currencyCode")
        stringAdapter.toJson(writer, value.currencyCode)
        writer.endObject()
    }

    override fun toString(): String = buildString(53) {
        append("GeneratedJsonAdapter(").append("ShippingMethodMap.ShippingPrice").append(')')
    }
}
