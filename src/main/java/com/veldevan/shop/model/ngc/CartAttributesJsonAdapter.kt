/*
 * Converts CartAttributes to and from JSON with Moshi. The options table gives every known key a
 * position, and fromJson dispatches on that position, so the table order and the when branches
 * must stay aligned. One child adapter per value type is shared by all fields of that type. toJson
 * writes the same eleven keys in the table's order, using lllResourceId for resourceId just as
 * fromJson expects.
 */
package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import java.util.Date

class CartAttributesJsonAdapter(
    moshi: Moshi,
) : JsonAdapter<CartAttributes>() {
    /**
     * selectName returns the index of the matched key in this list. For example, lllResourceId
     * gives 6, which fromJson routes to resourceId, while an unknown key gives -1.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(
        "cartTotal",
        "cartType",
        "channel",
        "createdAt",
        "lastModifiedAt",
        "deliveryType",
        "lllResourceId",
        "totalQuantity",
        "version",
        "state",
        "orderNumber",
    )

    /**
     * The field name passed last only labels lookup errors. The string, date and integer adapters
     * below are reused for every field of their type, not only the field named.
     */
    private val cartTotalAdapter: JsonAdapter<CartAttributes.CartTotal?> = moshi.adapter(
        CartAttributes.CartTotal::class.java,
        emptySet(),
        "cartTotal",
    )

    private val stringAdapter: JsonAdapter<String?> = moshi.adapter(
        String::class.java,
        emptySet(),
        "cartType",
    )

    /**
     * Creating this adapter requires the Moshi instance to supply an adapter for Date.
     */
    private val dateAdapter: JsonAdapter<Date?> = moshi.adapter(
        Date::class.java,
        emptySet(),
        "createdAt",
    )

    /**
     * javaObjectType requests the boxed Integer adapter, so a JSON null can become a null Int for
     * totalQuantity and version.
     */
    private val integerAdapter: JsonAdapter<Int?> = moshi.adapter(
        Int::class.javaObjectType,
        emptySet(),
        "totalQuantity",
    )

    override fun toString(): String = "GeneratedJsonAdapter(CartAttributes)"

    /**
     * The input must be a JSON object, since beginObject is called first. Fields start null and
     * stay null when their key is absent. If a key repeats, the later value wins because each
     * branch simply reassigns.
     */
    override fun fromJson(reader: JsonReader): CartAttributes {
        reader.beginObject()
        var cartTotal: CartAttributes.CartTotal? = null
        var cartType: String? = null
        var channel: String? = null
        var createdAt: Date? = null
        var lastModifiedAt: Date? = null
        var deliveryType: String? = null
        var resourceId: String? = null
        var totalQuantity: Int? = null
        var version: Int? = null
        var state: String? = null
        var orderNumber: String? = null
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    cartTotal = cartTotalAdapter.fromJson(reader)
                }
                1 -> {
                    cartType = stringAdapter.fromJson(reader)
                }
                2 -> {
                    channel = stringAdapter.fromJson(reader)
                }
                3 -> {
                    createdAt = dateAdapter.fromJson(reader)
                }
                4 -> {
                    lastModifiedAt = dateAdapter.fromJson(reader)
                }
                5 -> {
                    deliveryType = stringAdapter.fromJson(reader)
                }
                6 -> {
                    resourceId = stringAdapter.fromJson(reader)
                }
                7 -> {
                    totalQuantity = integerAdapter.fromJson(reader)
                }
                8 -> {
                    version = integerAdapter.fromJson(reader)
                }
                9 -> {
                    state = stringAdapter.fromJson(reader)
                }
                10 -> {
                    orderNumber = stringAdapter.fromJson(reader)
                }
                -1 -> {
                    // Both calls are needed. skipName drops the unmatched key and skipValue drops
                    // its whole value, including nested objects, so the loop resumes at the next
                    // key.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        // Reached only after hasNext reports no more names; it consumes the closing brace.
        reader.endObject()
        return CartAttributes(
            cartTotal = cartTotal,
            cartType = cartType,
            channel = channel,
            createdAt = createdAt,
            lastModifiedAt = lastModifiedAt,
            deliveryType = deliveryType,
            resourceId = resourceId,
            totalQuantity = totalQuantity,
            version = version,
            state = state,
            orderNumber = orderNumber,
        )
    }

    /**
     * A null CartAttributes is rejected with an exception rather than written as JSON null, and
     * the message points callers to nullSafe().
     */
    override fun toJson(writer: JsonWriter, attributes: CartAttributes?) {
        if (attributes == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Keys are written with the options strings rather than the property names, so the output
        // reads back through fromJson.
        writer.beginObject()
        writer.name("cartTotal")
        cartTotalAdapter.toJson(writer, attributes.cartTotal)
        writer.name("cartType")
        stringAdapter.toJson(writer, attributes.cartType)
        writer.name("channel")
        stringAdapter.toJson(writer, attributes.channel)
        writer.name("createdAt")
        dateAdapter.toJson(writer, attributes.createdAt)
        writer.name("lastModifiedAt")
        dateAdapter.toJson(writer, attributes.lastModifiedAt)
        writer.name("deliveryType")
        stringAdapter.toJson(writer, attributes.deliveryType)
        writer.name("lllResourceId")
        stringAdapter.toJson(writer, attributes.resourceId)
        writer.name("totalQuantity")
        integerAdapter.toJson(writer, attributes.totalQuantity)
        writer.name("version")
        integerAdapter.toJson(writer, attributes.version)
        writer.name("state")
        stringAdapter.toJson(writer, attributes.state)
        writer.name("orderNumber")
        stringAdapter.toJson(writer, attributes.orderNumber)
        writer.endObject()
    }
}
