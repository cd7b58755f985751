package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

class LineItemMap_LineItemAttributesJsonAdapter(moshi: Moshi) :
    JsonAdapter<LineItemMap.LineItemAttributes>() {
  /**
   * This order fixes the selectName indices 0 to 10 used in fromJson, with shipFromDetails at 9
   * and shippingMethod at 10.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("availability",
      "fulfillmentType", "productId", "productName", "quantity", "sku", "skuId", "shipToDetails",
      "splitShipping", "shipFromDetails", "shippingMethod")

  private val availabilityAdapter: JsonAdapter<LineItemMap.Availability> =
      moshi.adapter<LineItemMap.Availability>(LineItemMap.Availability::class.java, emptySet(),
      "availability")

  /**
   * Shared by the four String properties: fulfillmentType, productId, productName and skuId.
   */
  private val stringAdapter: JsonAdapter<String> = moshi.adapter<String>(String::class.java,
      emptySet(), "fulfillmentType")

  private val integerAdapter: JsonAdapter<Int> = moshi.adapter<Int>(Int::class.javaObjectType,
      emptySet(), "quantity")

  private val skuAdapter: JsonAdapter<LineItemMap.Sku> = moshi.adapter<LineItemMap.Sku>(
      LineItemMap.Sku::class.java, emptySet(), "sku")

  /**
   * Built with Types.newParameterizedType as List<ShippingDetails>, so each element is decoded by
   * the ShippingDetails adapter.
   */
  private val shipToDetailsListAdapter: JsonAdapter<List<LineItemMap.ShippingDetails?>> =
      moshi.adapter<List<LineItemMap.ShippingDetails>>(Types.newParameterizedType(List::class.java,
      LineItemMap.ShippingDetails::class.java), emptySet(), "shipToDetails")

  /**
   * Boxed Boolean, so an absent splitShipping stays null rather than false.
   */
  private val booleanAdapter: JsonAdapter<Boolean> = moshi.adapter<Boolean>(Boolean::class.javaObjectType,
      emptySet(), "splitShipping")

  /**
   * ShippingMethodMap sits outside LineItemMap and is handled by whatever adapter Moshi resolves
   * for that class.
   */
  private val shippingMethodAdapter: JsonAdapter<ShippingMethodMap> =
      moshi.adapter<ShippingMethodMap>(ShippingMethodMap::class.java, emptySet(), "shippingMethod")

  /**
   * Every property starts null and changes only when its name appears, so an empty object yields
   * attributes with all properties null.
   */
  override fun fromJson(reader: JsonReader): LineItemMap.LineItemAttributes {
    var availability: LineItemMap.Availability? = null
    var fulfillmentType: String? = null
    var productId: String? = null
    var productName: String? = null
    var quantity: Int? = null
    var sku: LineItemMap.Sku? = null
    var skuId: String? = null
    var shipToDetails: List<LineItemMap.ShippingDetails?>? = null
    var splitShipping: Boolean? = null
    var shipFromDetails: List<LineItemMap.ShippingDetails?>? = null
    var shippingMethod: ShippingMethodMap? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> availability = availabilityAdapter.fromJson(reader)
        1 -> fulfillmentType = stringAdapter.fromJson(reader)
        2 -> productId = stringAdapter.fromJson(reader)
        3 -> productName = stringAdapter.fromJson(reader)
        4 -> quantity = integerAdapter.fromJson(reader)
        5 -> sku = skuAdapter.fromJson(reader)
        6 -> skuId = stringAdapter.fromJson(reader)
        7 -> shipToDetails = shipToDetailsListAdapter.fromJson(reader)
        8 -> splitShipping = booleanAdapter.fromJson(reader)
        // shipFromDetails reuses the shipToDetails list adapter because both lists hold
        // ShippingDetails.
        9 -> shipFromDetails = shipToDetailsListAdapter.fromJson(reader)
        10 -> shippingMethod = shippingMethodAdapter.fromJson(reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return LineItemMap.LineItemAttributes(
        availability = availability,
        fulfillmentType = fulfillmentType,
        productId = productId,
        productName = productName,
        quantity = quantity,
        sku = sku,
        skuId = skuId,
        shipToDetails = shipToDetails,
        splitShipping = splitShipping,
        shipFromDetails = shipFromDetails,
        shippingMethod = shippingMethod
    )
  }

  /**
   * Writes all eleven names in the same order as the options list, whether or not each value is
   * null.
   */
  override fun toJson(writer: JsonWriter, value: LineItemMap.LineItemAttributes?) {
    if (value == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("availability")
    availabilityAdapter.toJson(writer, value.availability)
    writer.name("fulfillmentType")
    stringAdapter.toJson(writer, value.fulfillmentType)
    writer.name("productId")
    stringAdapter.toJson(writer, value.productId)
    writer.name("productName")
    stringAdapter.toJson(writer, value.productName)
    writer.name("quantity")
    integerAdapter.toJson(writer, value.quantity)
    writer.name("sku")
    skuAdapter.toJson(writer, value.sku)
    writer.name("skuId")
    stringAdapter.toJson(writer, value.skuId)
    writer.name("shipToDetails")
    shipToDetailsListAdapter.toJson(writer, value.shipToDetails)
    writer.name("splitShipping")
    booleanAdapter.toJson(writer, value.splitShipping)
    writer.name("shipFromDetails")
    shipToDetailsListAdapter.toJson(writer, value.shipFromDetails)
    writer.name("shippingMethod")
    shippingMethodAdapter.toJson(writer, value.shippingMethod)
    writer.endObject()
  }

  override fun toString(): String = buildString(55) {
      append("GeneratedJsonAdapter").append("(").append("LineItemMap.LineItemAttributes").append(")")
  }
}
