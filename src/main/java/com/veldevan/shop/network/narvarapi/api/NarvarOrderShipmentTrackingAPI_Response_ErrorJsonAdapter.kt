/*
 * Converts Response.Error to and from JSON, with code and message both required. fromJson throws
 * Util.unexpectedNull when a key is present but its value reads as null, and Util.missingProperty
 * when a key never appears. Unknown keys are skipped, and toJson writes code then message.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class NarvarOrderShipmentTrackingAPI_Response_ErrorJsonAdapter(moshi: Moshi) :
    JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.Error>() {
    private val options: JsonReader.Options =
        JsonReader.Options.of("code", "message")

    private val intAdapter: JsonAdapter<Int> =
        moshi.adapter(Int::class.java, emptySet(), "code")


    private val stringAdapter: JsonAdapter<String> =
        moshi.adapter(String::class.java, emptySet(), "message")

    override fun toString(): String =
        "GeneratedJsonAdapter(NarvarOrderShipmentTrackingAPI.Response.Error)"

    override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response.Error {
        reader.beginObject()
        // Nullable locals record whether each key was seen before the required checks below.
        var code: Int? = null
        var message: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // For example, {"code": 7, "message": "x"} sets code to 7 here and message to "x"
                // in the next branch.
                0 -> code = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("code", "code", reader)

                1 -> message = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("message", "message", reader)

                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Missing keys are found only after the whole object is read; {"code": 7} fails here with
        // missingProperty for message.
        return NarvarOrderShipmentTrackingAPI.Response.Error(
            code = code ?: throw Util.missingProperty("code", "code", reader),
            message = message ?: throw Util.missingProperty("message", "message", reader)
        )
    }

    override fun toJson(
        writer: JsonWriter,
        value: NarvarOrderShipmentTrackingAPI.Response.Error?
    ) {
        // A null Error cannot be written by this adapter and throws.
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("code")
        intAdapter.toJson(writer, value.code)
        writer.name("message")
        stringAdapter.toJson(writer, value.message)
        writer.endObject()
    }
}
