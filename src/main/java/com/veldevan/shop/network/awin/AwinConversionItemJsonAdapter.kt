/*
 * Converts AwinConversionItem to and from a JSON object with Moshi, using one sub-adapter per
 * field type. fromJson reads the object's keys in any order and matches each one against the
 * options table. It then builds the item and rejects any required field that is absent or
 * explicitly null. toJson writes all nine fields in a fixed order. The case indexes in fromJson
 * depend on the order of names in options, so the two must change together.
 */
package com.veldevan.shop.network.awin

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class AwinConversionItemJsonAdapter(moshi: Moshi) : JsonAdapter<AwinConversionItem>() {
    /**
     * selectName returns a name's position in this list, and that position is the case index in
     * fromJson. For example, productSku gives 4, so reordering this list remaps fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("productId",
        "productName",
        "productItemPrice",
        "productQuantity",
        "productSku",
        "commissionGroupCode",
        "productCategory",
        "productGender",
        "productTotalAmount")

    /**
     * Serves the non-null String fields; a JSON null read through it gives null, which fromJson
     * turns into an error.
     */
    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(), "productId")

    /**
     * Serves the optional String fields, whose JSON nulls are kept as null.
     */
    private val nullableStringAdapter: JsonAdapter<String?> = moshi.adapter(String::class.java, emptySet(), "productName")

    /**
     * Built for the primitive int type; fromJson holds productQuantity in an Int? local only to
     * track whether the key was seen.
     */
    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.javaPrimitiveType!!, emptySet(), "productQuantity")

    private val commissionGroupCodeAdapter: JsonAdapter<AwinCommissionGroupCode> = moshi.adapter(AwinCommissionGroupCode::class.java, emptySet(), "commissionGroupCode")

    override fun toString(): String = "GeneratedJsonAdapter(AwinConversionItem)"

    override fun fromJson(reader: JsonReader): AwinConversionItem {
        // Each local starts as null, meaning its key has not appeared yet; if a key appears twice,
        // the later value overwrites the earlier one.
        var productId: String? = null
        var productName: String? = null
        var productItemPrice: String? = null
        var productQuantity: Int? = null
        var productSku: String? = null
        var commissionGroupCode: AwinCommissionGroupCode? = null
        var productCategory: String? = null
        var productGender: String? = null
        var productTotalAmount: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                0 -> {
                    // A required field given as JSON null fails at once through unexpectedNull,
                    // before the rest of the object is read.
                    productId = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productId", "productId", reader)
                }
                1 -> {
                    productName = nullableStringAdapter.fromJson(reader)
                }
                2 -> {
                    productItemPrice =
                        stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productItemPrice", "productItemPrice", reader)
                }
                3 -> {
                    productQuantity =
                        intAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productQuantity", "productQuantity", reader)
                }
                4 -> {
                    productSku = nullableStringAdapter.fromJson(reader)
                }
                5 -> {
                    commissionGroupCode = commissionGroupCodeAdapter.fromJson(reader) ?: throw Util.unexpectedNull("commissionGroupCode",
                        "commissionGroupCode", reader)
                }
                6 -> {
                    productCategory = nullableStringAdapter.fromJson(reader)
                }
                7 -> {
                    productGender = nullableStringAdapter.fromJson(reader)
                }
                8 -> {
                    productTotalAmount = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("productTotalAmount",
                        "productTotalAmount", reader)
                }
                -1 -> {
                    // -1 means the key is not one of the nine names; the name and its value are
                    // both skipped, so unknown keys are tolerated.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // A required field that is still null here never appeared and raises missingProperty. For
        // example, an object without productTotalAmount fails at this point even if every other
        // field is valid.
        return AwinConversionItem(
            productId = productId ?: throw Util.missingProperty("productId", "productId", reader),
            productName = productName,
            productItemPrice = productItemPrice ?: throw Util.missingProperty("productItemPrice", "productItemPrice",
                reader),
            productQuantity = productQuantity ?: throw Util.missingProperty("productQuantity", "productQuantity", reader),
            productSku = productSku,
            commissionGroupCode = commissionGroupCode ?: throw Util.missingProperty("commissionGroupCode",
                "commissionGroupCode", reader),
            productCategory = productCategory,
            productGender = productGender,
            productTotalAmount = productTotalAmount ?: throw Util.missingProperty("productTotalAmount", "productTotalAmount",
                reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: AwinConversionItem?) {
        // A null item is rejected; callers must wrap the adapter with nullSafe() to write JSON
        // null.
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        // Fields are written in declaration order, each through the adapter for its type.
        writer.beginObject()
        writer.name("productId")
        stringAdapter.toJson(writer, value_.productId)
        writer.name("productName")
        nullableStringAdapter.toJson(writer, value_.productName)
        writer.name("productItemPrice")
        stringAdapter.toJson(writer, value_.productItemPrice)
        writer.name("productQuantity")
        intAdapter.toJson(writer, value_.productQuantity)
        writer.name("productSku")
        nullableStringAdapter.toJson(writer, value_.productSku)
        writer.name("commissionGroupCode")
        commissionGroupCodeAdapter.toJson(writer, value_.commissionGroupCode)
        writer.name("productCategory")
        nullableStringAdapter.toJson(writer, value_.productCategory)
        writer.name("productGender")
        nullableStringAdapter.toJson(writer, value_.productGender)
        writer.name("productTotalAmount")
        stringAdapter.toJson(writer, value_.productTotalAmount)
        writer.endObject()
    }
}
