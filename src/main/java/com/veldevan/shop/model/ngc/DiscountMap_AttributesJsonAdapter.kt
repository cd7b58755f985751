/*
 * Serialises DiscountMap.Attributes as a JSON object with cartDiscounts, code, name and state. The
 * list goes through an adapter Moshi builds for List<DiscountMap.CartDiscount>, which uses the
 * CartDiscount adapter for each element, and the three strings share one String adapter. Unknown
 * names are skipped, and absent ones leave their field null.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

internal class DiscountMap_AttributesJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<DiscountMap.Attributes>() {
  private val options: JsonReader.Options = JsonReader.Options.of("cartDiscounts", "code", "name",
      "state")

  /**
   * Types.newParameterizedType keeps the element type, so Moshi resolves an adapter for a list of
   * CartDiscount rather than a raw List.
   */
  private val cartDiscountsAdapter: JsonAdapter<List<DiscountMap.CartDiscount>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, DiscountMap.CartDiscount::class.java),
      emptySet(), "cartDiscounts")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "code")

  public override fun fromJson(reader: JsonReader): DiscountMap.Attributes {
    reader.beginObject()
    var cartDiscounts: List<DiscountMap.CartDiscount>? = null
    var code: String? = null
    var name: String? = null
    var state: String? = null
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // Example: {"code":"X","extra":1} gives code X, skips extra through the -1 branch, and
        // leaves cartDiscounts, name and state null.
        0 -> cartDiscounts = cartDiscountsAdapter.fromJson(reader)
        1 -> code = stringAdapter.fromJson(reader)
        2 -> name = stringAdapter.fromJson(reader)
        3 -> state = stringAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return DiscountMap.Attributes(
      cartDiscounts = cartDiscounts,
      code = code,
      name = name,
      state = state
    )
  }

  public override fun toJson(writer: JsonWriter, `value`: DiscountMap.Attributes?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    // Each name is written before its value in the fixed order cartDiscounts, code, name, state,
    // regardless of input order.
    writer.beginObject()
    writer.name("cartDiscounts")
    cartDiscountsAdapter.toJson(writer, value.cartDiscounts)
    writer.name("code")
    stringAdapter.toJson(writer, value.code)
    writer.name("name")
    stringAdapter.toJson(writer, value.name)
    writer.name("state")
    stringAdapter.toJson(writer, value.state)
    writer.endObject()
  }

  public override fun toString(): String = buildString(32) {
    append("GeneratedJsonAdapter(").append("DiscountMap.Attributes").append(')')
  }
}
