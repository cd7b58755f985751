/*
 * Converts GuestAddressMap.AddressAttributes to and from a JSON object with snake_case keys
 * through Moshi. fromJson matches each key against the options table by index. It decodes the
 * value with one of six delegate adapters, which are built once from the given Moshi, and holds it
 * in a local until the object closes; only then does it build the attributes. toJson writes all
 * sixteen keys in one fixed order through the same delegates.
 */
package com.veldevan.shop.network.gih.api

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.util.Date

class GuestAddressMap_AddressAttributesJsonAdapter(moshi: Moshi) : JsonAdapter<GuestAddressMap.AddressAttributes>() {
  /**
   * The position of each name here is the index that selectName returns, so the when branches in
   * fromJson depend on this order. Inserting a name shifts every later index; for example
   * "postal_code" is 9 and maps to postalCode.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("address_type",
      "first_name", "middle_name", "last_name", "line1", "line2", "city", "state", "country",
      "postal_code", "phone", "label", "primary", "verified", "created_date", "updated_date")

  private val addressTypeAdapter: JsonAdapter<GIHAPI.AddressType> =
      moshi.adapter(GIHAPI.AddressType::class.java, emptySet(), "addressType")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "firstName")

  /**
   * Built from the same String type as stringAdapter. Nullability comes only from how fromJson
   * treats the result, which it keeps as is instead of rejecting it.
   */
  private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(),
      "middleName")

  private val phoneAdapter: JsonAdapter<GIHAPI.Phone> = moshi.adapter(GIHAPI.Phone::class.java,
      emptySet(), "phone")

  /**
   * Uses the boxed Boolean type and serves both primary and verified, whose null or missing values
   * are kept rather than rejected.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter(Boolean::class.javaObjectType,
      emptySet(), "primary")

  /**
   * java.util.Date is not one of Moshi's built-in types, so the Moshi passed in must have a Date
   * adapter registered, or this lookup fails when the adapter is constructed.
   */
  private val dateAdapter: JsonAdapter<Date?> = moshi.adapter(Date::class.java, emptySet(),
      "createdDate")

  /**
   * Reads one JSON object whose keys may come in any order; a repeated key keeps its last value.
   * Required fields are checked twice: an explicit JSON null throws unexpectedNull at once, and an
   * absent key throws missingProperty after the whole object has been read.
   */
  override fun fromJson(reader: JsonReader): GuestAddressMap.AddressAttributes {
    reader.beginObject()
    var addressType: GIHAPI.AddressType? = null
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var line1: String? = null
    var line2: String? = null
    var city: String? = null
    var state: String? = null
    var country: String? = null
    var postalCode: String? = null
    var phone: GIHAPI.Phone? = null
    var label: String? = null
    var primary: Boolean? = null
    var verified: Boolean? = null
    var createdDate: Date? = null
    var updatedDate: Date? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        -1 -> {
          // Keys not in options are skipped together with their values, so the reader stays
          // positioned at the next key.
          reader.skipName()
          reader.skipValue()
        }
        0 -> addressType = addressTypeAdapter.fromJson(reader) ?: throw
            Util.unexpectedNull("addressType", "address_type", reader)
        1 -> firstName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("firstName",
            "first_name", reader)
        2 -> middleName = nullableStringAdapter.fromJson(reader)
        3 -> lastName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("lastName",
            "last_name", reader)
        4 -> line1 = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("line1", "line1", reader)
        5 -> line2 = nullableStringAdapter.fromJson(reader)
        6 -> city = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("city", "city", reader)
        7 -> state = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("state", "state", reader)
        8 -> country = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("country", "country", reader)
        9 -> postalCode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("postalCode",
            "postal_code", reader)
        10 -> phone = phoneAdapter.fromJson(reader) ?: throw Util.unexpectedNull("phone", "phone", reader)
        11 -> label = nullableStringAdapter.fromJson(reader)
        12 -> primary = booleanAdapter.fromJson(reader)
        13 -> verified = booleanAdapter.fromJson(reader)
        14 -> createdDate = dateAdapter.fromJson(reader)
        15 -> updatedDate = dateAdapter.fromJson(reader)
      }
    }
    reader.endObject()
    // Example: an object without "city" passes the loop unharmed and then fails here with
    // missingProperty, naming the city property and the city key.
    return GuestAddressMap.AddressAttributes(
        addressType = addressType ?: throw Util.missingProperty("addressType", "address_type", reader),
        firstName = firstName ?: throw Util.missingProperty("firstName", "first_name", reader),
        middleName = middleName,
        lastName = lastName ?: throw Util.missingProperty("lastName", "last_name", reader),
        line1 = line1 ?: throw Util.missingProperty("line1", "line1", reader),
        line2 = line2,
        city = city ?: throw Util.missingProperty("city", "city", reader),
        state = state ?: throw Util.missingProperty("state", "state", reader),
        country = country ?: throw Util.missingProperty("country", "country", reader),
        postalCode = postalCode ?: throw Util.missingProperty("postalCode", "postal_code", reader),
        phone = phone ?: throw Util.missingProperty("phone", "phone", reader),
        label = label,
        primary = primary,
        verified = verified,
        createdDate = createdDate,
        updatedDate = updatedDate
    )
  }

  /**
   * Rejects a null value instead of writing JSON null; callers that need JSON null must use the
   * nullSafe wrapper. Optional fields are handed to their delegates even when they are null.
   */
  override fun toJson(writer: JsonWriter, value_: GuestAddressMap.AddressAttributes?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("address_type")
    addressTypeAdapter.toJson(writer, value_.addressType)
    writer.name("first_name")
    stringAdapter.toJson(writer, value_.firstName)
    writer.name("middle_name")
    nullableStringAdapter.toJson(writer, value_.middleName)
    writer.name("last_name")
    stringAdapter.toJson(writer, value_.lastName)
    writer.name("line1")
    stringAdapter.toJson(writer, value_.line1)
    writer.name("line2")
    nullableStringAdapter.toJson(writer, value_.line2)
    writer.name("city")
    stringAdapter.toJson(writer, value_.city)
    writer.name("state")
    stringAdapter.toJson(writer, value_.state)
    writer.name("country")
    stringAdapter.toJson(writer, value_.country)
    writer.name("postal_code")
    stringAdapter.toJson(writer, value_.postalCode)
    writer.name("phone")
    phoneAdapter.toJson(writer, value_.phone)
    writer.name("label")
    nullableStringAdapter.toJson(writer, value_.label)
    writer.name("primary")
    booleanAdapter.toJson(writer, value_.primary)
    writer.name("verified")
    booleanAdapter.toJson(writer, value_.verified)
    writer.name("created_date")
    dateAdapter.toJson(writer, value_.createdDate)
    writer.name("updated_date")
    dateAdapter.toJson(writer, value_.updatedDate)
    writer.endObject()
  }

  /**
   * The capacity 55 is the exact length of the resulting text (21 + 33 + 1 characters), so the
   * builder never grows.
   */
  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter(").append("GuestAddressMap.AddressAttributes").append(')') }
}
