/*
 * Passes strings through unchanged, so null input stays null.
 */
package com.selviren.mobile.sdk.core.io.asset.converter

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.a.params.WeakDelegate

/**
 * This converter handles strings.
 */
internal class StringConverter(parentComponent: SdkComponent?) : DataConverter<String> {

    override var parentComponent by WeakDelegate(parentComponent)

    /**
     * The string serves as both the data and its serialized form.
     */
    override fun wrap(data: String): AssetData<String> = AssetData(data, data)

    override fun deserialize(json: String?): String? = json
}
