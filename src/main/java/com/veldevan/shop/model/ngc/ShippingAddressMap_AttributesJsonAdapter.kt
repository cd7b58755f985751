/*
 * Converts ShippingAddressMap.Attributes to and from a JSON object whose twelve keys are all
 * strings, using one shared Moshi String adapter for every property. fromJson walks the object's
 * names once, routes each known name to its local by its position in options and skips the rest,
 * then builds Attributes from whatever it collected; toJson writes the same twelve keys in a fixed
 * order.
 */
package com.veldevan.shop.model.ngc

import com.veldevan.shop.model.ngc.ShippingAddressMap.Attributes
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class ShippingAddressMap_AttributesJsonAdapter(moshi: Moshi) :
        JsonAdapter<Attributes>() {
    /**
     * Positions here are the numbers the when in fromJson matches on: addressLine1 is 0 and state
     * is 11, so adding, removing or reordering a name means renumbering those branches too.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("addressLine1",
            "addressLine2", "city", "country", "deliveryNote", "firstName", "key", "lastName",
            "middleName", "phoneNumber", "postalCode", "state")
    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
            "addressLine1")

    override fun fromJson(reader: JsonReader): Attributes {
        // Locals start null, so a missing key leaves that property null.
        var addressLine1: String? = null
        var addressLine2: String? = null
        var city: String? = null
        var country: String? = null
        var deliveryNote: String? = null
        var firstName: String? = null
        var key: String? = null
        var lastName: String? = null
        var middleName: String? = null
        var phoneNumber: String? = null
        var postalCode: String? = null
        var state: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // For {"city":"Lyon","zip":"1"}, selectName gives 2 for city and -1 for zip, which is
            // skipped; the other eleven stay null. A repeated key overwrites, so the last one
            // wins.
            when (reader.selectName(options)) {
                0 -> addressLine1 = stringAdapter.fromJson(reader)
                1 -> addressLine2 = stringAdapter.fromJson(reader)
                2 -> city = stringAdapter.fromJson(reader)
                3 -> country = stringAdapter.fromJson(reader)
                4 -> deliveryNote = stringAdapter.fromJson(reader)
                5 -> firstName = stringAdapter.fromJson(reader)
                6 -> key = stringAdapter.fromJson(reader)
                7 -> lastName = stringAdapter.fromJson(reader)
                8 -> middleName = stringAdapter.fromJson(reader)
                9 -> phoneNumber = stringAdapter.fromJson(reader)
                10 -> postalCode = stringAdapter.fromJson(reader)
                11 -> state = stringAdapter.fromJson(reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return Attributes(
                addressLine1 = addressLine1,
                addressLine2 = addressLine2,
                city = city,
                country = country,
                deliveryNote = deliveryNote,
                firstName = firstName,
                key = key,
                lastName = lastName,
                middleName = middleName,
                phoneNumber = phoneNumber,
                postalCode = postalCode,
                state = state
        )
    }

    override fun toJson(writer: JsonWriter, value: Attributes?) {
        if (value == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        // Every key is written even when its value is null; whether that null pair appears in the
        // output depends on the writer's serializeNulls setting.
        writer.name("addressLine1")
        stringAdapter.toJson(writer, value.addressLine1)
        writer.name("addressLine2")
        stringAdapter.toJson(writer, value.addressLine2)
        writer.name("city")
        stringAdapter.toJson(writer, value.city)
        writer.name("country")
        stringAdapter.toJson(writer, value.country)
        writer.name("deliveryNote")
        stringAdapter.toJson(writer, value.deliveryNote)
        writer.name("firstName")
        stringAdapter.toJson(writer, value.firstName)
        writer.name("key")
        stringAdapter.toJson(writer, value.key)
        writer.name("lastName")
        stringAdapter.toJson(writer, value.lastName)
        writer.name("middleName")
        stringAdapter.toJson(writer, value.middleName)
        writer.name("phoneNumber")
        stringAdapter.toJson(writer, value.phoneNumber)
        writer.name("postalCode")
        stringAdapter.toJson(writer, value.postalCode)
        writer.name("state")
        stringAdapter.toJson(writer, value.state)
        writer.endObject()
    }

    override fun toString(): String = buildString(46) {
        append("GeneratedJsonAdapter(").append("ShippingAddressMap.Attributes").append(')')
    }
}
