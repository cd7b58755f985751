/*
 * Reads and writes GIHAPI.Phone as a JSON object with the keys number and country_code, and hands
 * each value to a String adapter taken from the Moshi instance at construction. fromJson matches
 * each name against a fixed options table and skips unknown keys. It requires number to be present
 * and non-null, while country_code may be absent or null. toJson rejects a null Phone and writes
 * both keys in a fixed order.
 */
package com.veldevan.shop.network.gih.api

import com.veldevan.shop.network.gih.api.GIHAPI.Phone
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * GeneratedJsonAdapter for [Phone]
 */
class GIHAPI_PhoneJsonAdapter(moshi: Moshi) : JsonAdapter<Phone>() {
    /**
     * [JsonReader.Options] of properties to be read and written in the object
     */
    private val options: JsonReader.Options =
            JsonReader.Options.of("number", "country_code")


    /**
     * Convenience read/write adapter for String properties
     */
    private val numberAdapter: JsonAdapter<String> =
            moshi.adapter(String::class.java, emptySet(), "number")
    /**
     * Convenience read/write adapter for String? properties
     */
    private val countryCodeAdapter: JsonAdapter<String?> =
            moshi.adapter(String::class.java, emptySet(), "countryCode")

    /**
     * Deserialize json into Model
     */
    override fun fromJson(reader: JsonReader): Phone {
        // Both locals start null, so after the loop a null number shows that the key never
        // appeared.
        var number: String? = null
        var countryCode: String? = null

        reader.beginObject()
        while (reader.hasNext()) {
            // selectName returns the key's index in options: 0 for number, 1 for country_code, and
            // -1 for any other key.
            when (reader.selectName(options)) {
                -1 -> {
                    // On -1 the name is still unread, so both the name and its value are skipped
                    // before reading goes on.
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> {
                    // An explicit JSON null for number fails here, and a repeated key overwrites
                    // the earlier value.
                    number = numberAdapter.fromJson(reader) ?: throw Util.unexpectedNull("number", "number", reader)
                }
                1 -> {
                    countryCode = countryCodeAdapter.fromJson(reader)
                }
            }
        }
        reader.endObject()

        // If the object had no number key at all, missingProperty is thrown instead of building a
        // Phone.
        return Phone(
                number = number ?: throw Util.missingProperty("number", "number", reader),
                countryCode = countryCode
        )
    }

    /**
     * Serialize Model into json
     */
    override fun toJson(writer: JsonWriter, value_: Phone?) {
        value_ ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")

        writer.beginObject()
        writer.name("number")
        numberAdapter.toJson(writer, value_.number)
        writer.name("country_code")
        countryCodeAdapter.toJson(writer, value_.countryCode)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(GIHAPI.Phone)"
    }
}
