/*
 * Maps java.util.Date to and from strings with millisecond precision and no zone field, so the JVM
 * default time zone applies. The single SimpleDateFormat is guarded by its own lock because that
 * class keeps mutable parse state.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class NgcDateAdapter : JsonAdapter<Date>() {
    private val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US)

    @FromJson
    override fun fromJson(reader: JsonReader): Date? {
        var result: Date? = null

        // A JSON null is consumed and returned as null.
        if (reader.peek() == JsonReader.Token.NULL) {
            return reader.nextNull<Date>()
        }
        try {
            synchronized(dateFormat) {
                result = dateFormat.parse(reader.nextString())
            }
        } catch (e: Exception) {
            result = null
        }

        return result
    }

    @ToJson
    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value: Date?) {
        if (value != null) {
            synchronized(dateFormat) {
                writer.value(dateFormat.format(value))
            }
        } else {
            writer.nullValue()
        }
    }
}
