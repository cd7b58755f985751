/*
 * Converts a LineItemMap.LineItemPrice to and from a JSON object that carries a currency code and
 * five amounts: discount, list price, sale price, tax and total. The currency code uses a String
 * adapter, and all five amounts share one boxed Double adapter. Reading fills locals and builds
 * the price after the object ends. Writing emits the six keys in options order.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi

class LineItemMap_LineItemPriceJsonAdapter(moshi: Moshi) :
    JsonAdapter<LineItemMap.LineItemPrice>() {
  private val options: JsonReader.Options = JsonReader.Options.of("currencyCode", "discount",
      "listPrice", "salePrice", "tax", "total")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "currencyCode")

  /**
   * Named for discount but reused for all five amounts. javaObjectType requests the boxed Double,
   * which matches the Double? locals.
   */
  private val doubleAdapter: JsonAdapter<Double> = moshi.adapter<Double>(Double::class.javaObjectType,
      emptySet(), "discount")

  override fun fromJson(reader: JsonReader): LineItemMap.LineItemPrice {
    var currencyCode: String? = null
    var discount: Double? = null
    var listPrice: Double? = null
    var salePrice: Double? = null
    var tax: Double? = null
    var total: Double? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> currencyCode = stringAdapter.fromJson(reader)
        1 -> discount = doubleAdapter.fromJson(reader)
        2 -> listPrice = doubleAdapter.fromJson(reader)
        3 -> salePrice = doubleAdapter.fromJson(reader)
        4 -> tax = doubleAdapter.fromJson(reader)
        // No relation among the amounts is checked here. A total of 10.0 read alongside a
        // listPrice of 12.0 is kept exactly as given.
        5 -> total = doubleAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LineItemMap.LineItemPrice(
        currencyCode = currencyCode,
        discount = discount,
        listPrice = listPrice,
        salePrice = salePrice,
        tax = tax,
        total = total
    )
  }

  override fun toJson(writer: JsonWriter, value: LineItemMap.LineItemPrice?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("currencyCode")
    stringAdapter.toJson(writer, value.currencyCode)
    writer.name("discount")
    doubleAdapter.toJson(writer, value.discount)
    writer.name("listPrice")
    doubleAdapter.toJson(writer, value.listPrice)
    writer.name("salePrice")
    doubleAdapter.toJson(writer, value.salePrice)
    writer.name("tax")
    doubleAdapter.toJson(writer, value.tax)
    writer.name("total")
    doubleAdapter.toJson(writer, value.total)
    writer.endObject()
  }

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap.LineItemPrice").append(")")
  }
}
