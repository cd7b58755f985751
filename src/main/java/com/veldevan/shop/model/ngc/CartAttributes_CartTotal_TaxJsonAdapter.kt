/*
 * Maps a tax-breakdown JSON object to CartAttributes.CartTotal.Tax and back. Thirteen keys are
 * recognised: a currency code read as a string, and twelve amounts read as nullable Doubles
 * through one shared adapter. Several JSON keys differ from the properties they fill; for example,
 * cityTax fills city and gstamount fills gst. The name table, the when branches and the name calls
 * in toJson must therefore change together. A missing key leaves its property null.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class CartAttributes_CartTotal_TaxJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CartAttributes.CartTotal.Tax>() {
  /**
   * The index order drives fromJson: countryTax is 4 and countyTax is 5, so these near-identical
   * names land in country and county respectively. Inserting a name shifts every later index.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("currencyCode",
      "merchandiseTax", "shippingTax", "cityTax", "countryTax", "countyTax", "districtTax",
      "gstamount", "hstamount", "pstamount", "qstamount", "stateTax", "total")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "currencyCode")

  /**
   * Despite its label, this adapter reads and writes all twelve amount fields, from merchandiseTax
   * through total.
   */
  private val doubleAdapter: JsonAdapter<Double?> = moshi.adapter(Double::class.javaObjectType,
      emptySet(), "merchandiseTax")

  override fun fromJson(reader: JsonReader): CartAttributes.CartTotal.Tax {
    var currencyCode: String? = null
    var merchandiseTax: Double? = null
    var shippingTax: Double? = null
    var city: Double? = null
    var country: Double? = null
    var county: Double? = null
    var district: Double? = null
    var gst: Double? = null
    var hst: Double? = null
    var pst: Double? = null
    var qst: Double? = null
    var state: Double? = null
    var total: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> currencyCode = stringAdapter.fromJson(reader)
        1 -> merchandiseTax = doubleAdapter.fromJson(reader)
        2 -> shippingTax = doubleAdapter.fromJson(reader)
        3 -> city = doubleAdapter.fromJson(reader)
        4 -> country = doubleAdapter.fromJson(reader)
        5 -> county = doubleAdapter.fromJson(reader)
        6 -> district = doubleAdapter.fromJson(reader)
        7 -> gst = doubleAdapter.fromJson(reader)
        8 -> hst = doubleAdapter.fromJson(reader)
        9 -> pst = doubleAdapter.fromJson(reader)
        10 -> qst = doubleAdapter.fromJson(reader)
        11 -> state = doubleAdapter.fromJson(reader)
        12 -> total = doubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // Keys absent from the input arrive here as null; this adapter supplies no defaults of its
    // own.
    return CartAttributes.CartTotal.Tax(
        currencyCode = currencyCode,
        merchandiseTax = merchandiseTax,
        shippingTax = shippingTax,
        city = city,
        country = country,
        county = county,
        district = district,
        gst = gst,
        hst = hst,
        pst = pst,
        qst = qst,
        state = state,
        total = total
    )
  }

  /**
   * Writes all thirteen keys in the name table's order, mapping each property back to the JSON key
   * it was read from, such as gst to gstamount.
   */
  override fun toJson(writer: JsonWriter, value_: CartAttributes.CartTotal.Tax?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("currencyCode")
    stringAdapter.toJson(writer, value_.currencyCode)
    writer.name("merchandiseTax")
    doubleAdapter.toJson(writer, value_.merchandiseTax)
    writer.name("shippingTax")
    doubleAdapter.toJson(writer, value_.shippingTax)
    writer.name("cityTax")
    doubleAdapter.toJson(writer, value_.city)
    writer.name("countryTax")
    doubleAdapter.toJson(writer, value_.country)
    writer.name("countyTax")
    doubleAdapter.toJson(writer, value_.county)
    writer.name("districtTax")
    doubleAdapter.toJson(writer, value_.district)
    writer.name("gstamount")
    doubleAdapter.toJson(writer, value_.gst)
    writer.name("hstamount")
    doubleAdapter.toJson(writer, value_.hst)
    writer.name("pstamount")
    doubleAdapter.toJson(writer, value_.pst)
    writer.name("qstamount")
    doubleAdapter.toJson(writer, value_.qst)
    writer.name("stateTax")
    doubleAdapter.toJson(writer, value_.state)
    writer.name("total")
    doubleAdapter.toJson(writer, value_.total)
    writer.endObject()
  }

  /**
   * Capacity 50 is 21 prefix characters, plus 28 for the type name, plus one for the parenthesis.
   */
  override fun toString(): String = buildString(50) {
    append("GeneratedJsonAdapter(").append("CartAttributes.CartTotal.Tax").append(')')
  }
}
