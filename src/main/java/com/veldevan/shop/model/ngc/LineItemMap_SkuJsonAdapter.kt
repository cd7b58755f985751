package com.veldevan.shop.model.ngc

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import java.io.IOException

class LineItemMap_SkuJsonAdapter(moshi: Moshi) : JsonAdapter<Any>() {
    /**
     * The index of each name here is its branch number in fromJson. Reorder both together, or
     * values land in the wrong fields.
     */
    private val options: JsonReader.Options = JsonReader.Options.of(*arrayOf(
        "colorCode", "colorDescription", "images", "lineItemPrice",
        "nonReturnable", "onSale", "size", "skuId"
    ))
    private val stringAdapter: JsonAdapter<String?> =
        moshi.adapter(String::class.java, emptySet(), "colorCode")
    private val imagesAdapter: JsonAdapter<MutableList<LineItemMap.Sku.Image?>?> =
        moshi.adapter(
            Types.newParameterizedType(MutableList::class.java, LineItemMap.Sku.Image::class.java),
            emptySet(), "images"
        )
    private val lineItemPriceAdapter: JsonAdapter<LineItemMap.LineItemPrice?> =
        moshi.adapter(LineItemMap.LineItemPrice::class.java, emptySet(), "lineItemPrice")
    /**
     * The boxed java.lang.Boolean type lets a JSON null read as null rather than fail as a
     * primitive would.
     */
    private val booleanAdapter: JsonAdapter<Boolean?> =
        moshi.adapter(java.lang.Boolean::class.java, emptySet(), "nonReturnable")

    @Throws(IOException::class)
    override fun fromJson(reader: JsonReader): LineItemMap.Sku {
        reader.beginObject()
        var colorCode: String? = null
        var colorDescription: String? = null
        var images: MutableList<LineItemMap.Sku.Image?>? = null
        var lineItemPrice: LineItemMap.LineItemPrice? = null
        var nonReturnable: Boolean? = null
        var onSale: Boolean? = null
        var size: String? = null
        var skuId: String? = null
        while (reader.hasNext()) {
            // Unknown names return -1 and are skipped along with their value. A key repeated in
            // the input overwrites the earlier value.
            when (reader.selectName(options)) {
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
                0 -> colorCode = stringAdapter.fromJson(reader)
                1 -> colorDescription = stringAdapter.fromJson(reader)
                2 -> images = imagesAdapter.fromJson(reader)
                3 -> lineItemPrice = lineItemPriceAdapter.fromJson(reader)
                4 -> nonReturnable = booleanAdapter.fromJson(reader)
                5 -> onSale = booleanAdapter.fromJson(reader)
                6 -> size = stringAdapter.fromJson(reader)
                7 -> skuId = stringAdapter.fromJson(reader)
            }
        }
        reader.endObject()
        // Keys absent from the input stay null, so any Sku property may come back null.
        return LineItemMap.Sku(
            colorCode = colorCode,
            colorDescription = colorDescription,
            images = images,
            lineItemPrice = lineItemPrice,
            nonReturnable = nonReturnable,
            onSale = onSale,
            size = size,
            skuId = skuId
        )
    }

    @Throws(IOException::class)
    override fun toJson(writer: JsonWriter, value_: Any?) {
        val sku = value_ as LineItemMap.Sku?
            ?: throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        // Every key is named in this fixed order. Whether null properties appear depends on the
        // writer's serializeNulls setting.
        writer.beginObject()
        writer.name("colorCode")
        stringAdapter.toJson(writer, sku.colorCode)
        writer.name("colorDescription")
        stringAdapter.toJson(writer, sku.colorDescription)
        writer.name("images")
        imagesAdapter.toJson(writer, sku.images)
        writer.name("lineItemPrice")
        lineItemPriceAdapter.toJson(writer, sku.lineItemPrice)
        writer.name("nonReturnable")
        booleanAdapter.toJson(writer, sku.nonReturnable)
        writer.name("onSale")
        booleanAdapter.toJson(writer, sku.onSale)
        writer.name("size")
        stringAdapter.toJson(writer, sku.size)
        writer.name("skuId")
        stringAdapter.toJson(writer, sku.skuId)
        writer.endObject()
    }

    override fun toString(): String {
        return "GeneratedJsonAdapter(LineItemMap.Sku)"
    }
}
