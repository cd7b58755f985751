/*
 * Reads and writes LineItemMap.Sku.Image as a JSON object whose only recognized key is url, using
 * a String adapter taken from the Moshi instance at construction. Unknown keys are skipped, a
 * missing url leaves it null, and writing always emits the url key.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

class LineItemMap_Sku_ImageJsonAdapter(moshi: Moshi) : JsonAdapter<Any>() {
    private val options: JsonReader.Options = JsonReader.Options.of(*arrayOf("url"))

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "url")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): LineItemMap.Sku.Image {
        reader.beginObject()
        var url: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Skipping both the name and the value of any other key keeps the reader
                    // aligned on the next name.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> url = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return LineItemMap.Sku.Image(url = url)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Any?) {
        // Null input throws instead of writing JSON null.
        val image = value_ as LineItemMap.Sku.Image?
            ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("url")
        stringAdapter.toJson(writer, image.url)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(LineItemMap.Sku.Image)"
    }
}
