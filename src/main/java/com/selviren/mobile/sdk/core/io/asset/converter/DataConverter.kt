package com.selviren.mobile.sdk.core.io.asset.converter

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetData

/**
 * Handles the serialization and deserialization.
 */
internal interface DataConverter<T> : SdkComponent {
    /**
     * Converts the string representation of the asset data into its data model.
     * @param json the plain string representation of the asset data.
     * @return converted data model. NULL if something went wrong in the deserialization.
     */
    fun deserialize(json: String?): T?

    /**
     * Offers the ability to convert the asset data to string and retrieve it as part of a [AssetData] object.
     * @param data The data used for returning [AssetData].
     * @return The [AssetData] wrapping the generic type data and its string representation.
     */
    fun wrap(data: T): AssetData<T>?
}
