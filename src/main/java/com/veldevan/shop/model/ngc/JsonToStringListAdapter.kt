/*
 * Moshi adapter methods for @JsonStringList lists: reading keeps each array element as its own
 * JSON text, and writing joins those texts back raw, so a null list writes [].
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

internal class JsonToStringListAdapter {

    @JsonStringList
    @FromJson
    fun fromJson(reader: JsonReader, delegate: JsonAdapter<Any>): List<String> {
        val value = reader.readJsonValue()
        return if (value is List<*>) {
            // Each element is re-encoded, so ["a",{"k":"v"}] gives "a" with its quotes and
            // {"k":"v"}; anything but an array gives an empty list.
            value.map { item -> delegate.toJson(item) }
        } else {
            emptyList()
        }
    }

    @ToJson
    fun toJson(writer: JsonWriter, @JsonStringList list: List<String>?) {
        writer.valueSink().use { sink -> sink.writeUtf8(list?.joinToString(",", "[", "]") ?: "[]") }
    }
}
