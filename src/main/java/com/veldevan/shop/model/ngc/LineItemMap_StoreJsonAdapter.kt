/*
 * Converts LineItemMap.Store to and from a JSON object with the keys storeId and address. The
 * address value goes to whatever adapter Moshi supplies for LineItemMap.Address. Parsing collects
 * both values in locals and constructs the Store after endObject, so an absent key yields null and
 * a repeated key keeps its last occurrence. Serialization writes storeId, then address.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.io.IOException

class LineItemMap_StoreJsonAdapter(moshi: Moshi) : JsonAdapter<Any>() {
    /**
     * Indexes 0 and 1 here match the storeId and address branches in fromJson.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(*arrayOf("storeId", "address"))

    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "storeId")
    private val addressAdapter: JsonAdapter<LineItemMap.Address?> =
        moshi.adapter(LineItemMap.Address::class.java, emptySet(), "address")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): LineItemMap.Store {
        reader.beginObject()
        var storeId: String? = null
        var address: LineItemMap.Address? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                -1 -> {
                    // Any other key is dropped together with its value, nested objects included.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> storeId = stringAdapter.fromJson(reader)
                1 -> address = addressAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        return LineItemMap.Store(storeId = storeId, address = address)
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Any?) {
        // Null throws, so callers that need null output must wrap this adapter with nullSafe().
        val store = value_ as LineItemMap.Store?
            ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        writer.beginObject()
        writer.name("storeId")
        stringAdapter.toJson(writer, store.storeId)
        writer.name("address")
        addressAdapter.toJson(writer, store.address)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(LineItemMap.Store)"
    }
}
