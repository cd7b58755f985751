/*
 * Reads and writes a LineItemMap.Address as a flat JSON object of twelve string fields. Every
 * field goes through one String adapter taken from Moshi at construction. Reading fills one local
 * per field and builds the Address only once the object has closed. Writing emits all twelve keys
 * in the same order as the options table.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LineItemMap_AddressJsonAdapter(moshi: Moshi) : JsonAdapter<LineItemMap.Address>() {
  private val options: JsonReader.Options = JsonReader.Options.of("key", "addressLine1",
      "addressLine2", "city", "country", "deliveryNote", "firstName", "lastName", "middleName",
      "phoneNumber", "postalCode", "state")

  /**
   * Named for key, but shared by all twelve fields, since each of them is a String.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "key")

  override fun fromJson(reader: JsonReader): LineItemMap.Address {
    var key: String? = null
    var addressLine1: String? = null
    var addressLine2: String? = null
    var city: String? = null
    var country: String? = null
    var deliveryNote: String? = null
    var firstName: String? = null
    var lastName: String? = null
    var middleName: String? = null
    var phoneNumber: String? = null
    var postalCode: String? = null
    var state: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      // Indexes 0 to 11 follow the options order, so a "city" key yields 3 and is stored in city.
      // A key missing from the JSON leaves its field null, and a repeated key keeps its last
      // value.
      when (reader.selectName(options)) {
        0 -> key = stringAdapter.fromJson(reader)
        1 -> addressLine1 = stringAdapter.fromJson(reader)
        2 -> addressLine2 = stringAdapter.fromJson(reader)
        3 -> city = stringAdapter.fromJson(reader)
        4 -> country = stringAdapter.fromJson(reader)
        5 -> deliveryNote = stringAdapter.fromJson(reader)
        6 -> firstName = stringAdapter.fromJson(reader)
        7 -> lastName = stringAdapter.fromJson(reader)
        8 -> middleName = stringAdapter.fromJson(reader)
        9 -> phoneNumber = stringAdapter.fromJson(reader)
        10 -> postalCode = stringAdapter.fromJson(reader)
        11 -> state = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          // Discarding the value as well as the name keeps the reader positioned on the next key,
          // even when the unknown value is a nested object.
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // This runs only after endObject, so a truncated or malformed object throws before any Address
    // is created.
    return LineItemMap.Address(
        key = key,
        addressLine1 = addressLine1,
        addressLine2 = addressLine2,
        city = city,
        country = country,
        deliveryNote = deliveryNote,
        firstName = firstName,
        lastName = lastName,
        middleName = middleName,
        phoneNumber = phoneNumber,
        postalCode = postalCode,
        state = state
    )
  }

  override fun toJson(writer: JsonWriter, value: LineItemMap.Address?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Null fields are still passed to the adapter after their name. Whether they appear in the
    // output depends on the writer's serializeNulls setting.
    writer.beginObject()
    writer.name("key")
    stringAdapter.toJson(writer, value.key)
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

  /**
   * The label is 41 characters long, so the initial capacity of 51 holds it without growing.
   */
  override fun toString(): String = buildString(51) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap.Address").append(")")
  }
}
