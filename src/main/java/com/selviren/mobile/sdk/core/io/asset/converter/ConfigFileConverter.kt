package com.selviren.mobile.sdk.core.io.asset.converter

import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigFile
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.a.params.JsonSerializer
import com.selviren.mobile.sdk.a.params.WeakDelegate

internal class ConfigFileConverter(parentComponent: SdkComponent?) : DataConverter<ConfigFile> {

    override var parentComponent by WeakDelegate(parentComponent)

    /**
     * Serialize [ConfigFile] into json string.
     * @param data model of the config file that needs to be serialized.
     * @return String representation of the ConfigFile.
     */
    fun serialize(data: ConfigFile?): String? {
        // A null config yields null without logging.
        return data?.let { value ->
            try {
                // Any Throwable, not only JSON errors, becomes a logged null instead of
                // propagating.
                JsonSerializer.getGson().toJson(value)
            } catch (exception: Throwable) {
                val errorMessage = "Failed to convert ${WebResource.Config2.fileName} to json, error: ${exception.message}"
                KlarnaLogger.logError(this, errorMessage)
                null
            }
        }
    }

    /**
     * Deserialize [ConfigFile] from json string.
     * @param json String representation of the ConfigFile.
     * @return model of the config file that needs to be deserialized.
     */
    override fun deserialize(json: String?): ConfigFile? {
        // Null input returns null without logging or an event.
        return json?.let { data ->
            try {
                JsonSerializer.getGson().fromJson(data, ConfigFile::class.java)
            } catch (exception: Throwable) {
                val errorMessage = "Failed to parse ${WebResource.Config2.fileName}, error: ${exception.message}"
                KlarnaLogger.logError(this, errorMessage)

                // Unlike serialize, a parse failure is also reported as an analytics error event
                // of type "failedToParseConfig".
                val event = ComponentAccessor.createErrorEvent(
                    component = this@ConfigFileConverter,
                    errorType = "failedToParseConfig",
                    message = "Failed to parse ${WebResource.Config2.fileName}, error: ${exception.message}"
                )
                ComponentAccessor.logEvent(component = this@ConfigFileConverter, event = event)
                null
            }
        }
    }

    override fun wrap(data: ConfigFile): AssetData<ConfigFile> {
        // If serialization fails, the AssetData still holds the model but with a null string.
        return AssetData(data, serialize(data))
    }
}
