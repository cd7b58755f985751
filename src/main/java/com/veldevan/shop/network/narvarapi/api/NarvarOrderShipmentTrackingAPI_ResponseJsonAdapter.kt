/*
 * Converts Response to and from JSON with Moshi's streaming reader and writer. fromJson reads the
 * object once, matches each key to an index in options and hands the value to the adapter for that
 * field. toJson writes both keys in a fixed order. The nested adapters come from the Moshi passed
 * to the constructor, which must supply them for List<Error> and OrderInfo.
 */
package com.veldevan.shop.network.narvarapi.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class NarvarOrderShipmentTrackingAPI_ResponseJsonAdapter(moshi: Moshi) :
    JsonAdapter<NarvarOrderShipmentTrackingAPI.Response>() {

    /**
     * Indices 0 and 1 here match the branches in fromJson, so reordering these names requires
     * changing those branches too.
     */
    private val options: JsonReader.Options =
        JsonReader.Options.of("errors", "order_info")

    /**
     * Built as List<Error>; the last argument names the property for Moshi's error messages.
     */
    private val errorsAdapter: JsonAdapter<List<NarvarOrderShipmentTrackingAPI.Response.Error>?> =
        moshi.adapter(
            Types.newParameterizedType(
                List::class.java,
                NarvarOrderShipmentTrackingAPI.Response.Error::class.java
            ), emptySet(), "errors"
        )

    private val orderInfoAdapter: JsonAdapter<NarvarOrderShipmentTrackingAPI.Response.OrderInfo?> =
        moshi.adapter(
            NarvarOrderShipmentTrackingAPI.Response.OrderInfo::class.java, emptySet(),
            "orderInfo"
        )

    override fun toString(): String = "GeneratedJsonAdapter(NarvarOrderShipmentTrackingAPI.Response)"

    override fun fromJson(reader: JsonReader): NarvarOrderShipmentTrackingAPI.Response {
        reader.beginObject()
        var errors: List<NarvarOrderShipmentTrackingAPI.Response.Error>? = null
        var orderInfo: NarvarOrderShipmentTrackingAPI.Response.OrderInfo? = null
        // Unknown keys are skipped, so extra fields in the answer do not break parsing; a repeated
        // key keeps its last value.
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> errors = errorsAdapter.fromJson(reader)
                1 -> orderInfo = orderInfoAdapter.fromJson(reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A key that never appears leaves its field null, which Response allows for both.
        return NarvarOrderShipmentTrackingAPI.Response(
            errors = errors,
            orderInfo = orderInfo
        )
    }

    /**
     * Writes errors first, then order_info; a null Response throws rather than being written.
     */
    override fun toJson(writer: JsonWriter, value: NarvarOrderShipmentTrackingAPI.Response?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("errors")
        errorsAdapter.toJson(writer, value.errors)
        writer.name("order_info")
        orderInfoAdapter.toJson(writer, value.orderInfo)
        writer.endObject()
    }
}
