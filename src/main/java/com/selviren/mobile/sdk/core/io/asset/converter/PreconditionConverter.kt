package com.selviren.mobile.sdk.core.io.asset.converter

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.a.params.JsonSerializer
import com.selviren.mobile.sdk.a.params.WeakDelegate

internal class PreconditionConverter(parentComponent: SdkComponent?) : DataConverter<Precondition> {

    override var parentComponent by WeakDelegate(parentComponent)

    /**
     * Serialize [Precondition] object to json string.
     * @param data model of the Precondition that needs to be serialized.
     * @return String representation of the Precondition.
     */
    fun serialize(data: Precondition?): String? {
        // Null input returns null without logging.
        return data?.let { value ->
            try {
                JsonSerializer.getGson().toJson(value)
            } catch (e: Throwable) {
                // The log includes the full object contents, not just the error.
                KlarnaLogger.logError(this, "Failed to convert precondition to json. Error: ${e.message}.\nContents: $value")
                null
            }
        }
    }

    /**
     * Deserialize [Precondition] object from json string.
     * @param json String representation of the Precondition.
     * @return model of the Precondition that needs to be deserialized.
     */
    override fun deserialize(json: String?): Precondition? {
        return json?.let {
            // Any Throwable becomes a logged null; unlike the config converter, no analytics event
            // is sent.
            try {
                JsonSerializer.getGson().fromJson(it, Precondition::class.java)
            } catch (e: Throwable) {
                KlarnaLogger.logError(this, "Failed to convert json to precondition object. Error: ${e.message}.\nContents: $it")
                null
            }
        }
    }

    override fun wrap(data: Precondition): AssetData<Precondition> {
        // A failed serialization leaves the string part null.
        return AssetData(data, serialize(data))
    }
}
