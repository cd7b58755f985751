/*
 * Reads one text resource from either a file in the app's files directory, named by
 * fallbackFileName, or a bundled asset, named by fileName. It parses that text with the injected
 * DataConverter into AssetData, which holds the parsed value and its raw text. Read exceptions are
 * logged and reported as analytics error events under the subclass's two keys, and every failure
 * ends as null.
 */
package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.a.params.WeakDelegate
import java.io.File

/**
 * A class to handle reading and parsing asset files, either from the app's file system
 * or from the app's bundled assets.
 */
internal abstract class AssetLoader<T>(
    parentComponent: SdkComponent?,
    private val parser: DataConverter<T>,
    private val assetName: WebResource
) : SdkComponent {

    private val parentComponentDelegate = WeakDelegate(parentComponent)
    override var parentComponent: SdkComponent? by parentComponentDelegate

    /**
     * Analytics error keys each subclass must supply: assetErrorKey for bundled-asset read
     * failures and fileErrorKey for file-system read failures.
     */
    protected abstract val assetErrorKey: String
    protected abstract val fileErrorKey: String

    /**
     * Each manager getter looks its value up through ComponentAccessor on every access and caches
     * nothing here.
     */
    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    override val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)
    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)
    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)
    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)
    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)
    override val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)
    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    /**
     * Returns null with no event when there is no application context or the file does not exist;
     * only a thrown read error is logged and reported under fileErrorKey.
     */
    private fun readFileSystemAsset(): String? {
        return try {
            val fileName = assetName.fallbackFileName
            val rawData = KlarnaMobileSDKCommon.application?.applicationContext?.let { context ->
                File(context.filesDir, fileName).takeIf { it.exists() }
            }
            rawData?.let { TextFileReader.readFileText(it) }
        } catch (e: Throwable) {
            val errorMessage = "Failed to read ${assetName.fallbackFileName} file from file system, error: ${e.message}"
            KlarnaLogger.log(this, errorMessage)
            ComponentAccessor.sendAnalyticsEvent(this, ComponentAccessor.createErrorEvent(this, fileErrorKey, errorMessage))
            null
        }
    }

    /**
     * Returns null silently when the reader finds no application; a thrown error, such as opening
     * a missing asset name, is logged and reported under assetErrorKey.
     */
    private fun readAssetsAsset(): String? {
        return try {
            AssetTextReader.readAssetText(assetName.fileName)
        } catch (e: Throwable) {
            val errorMessage = "Failed to read ${assetName.fileName} file from assets, error: ${e.message}"
            KlarnaLogger.log(this, errorMessage)
            ComponentAccessor.sendAnalyticsEvent(this, ComponentAccessor.createErrorEvent(this, assetErrorKey, errorMessage))
            null
        }
    }

    /**
     * Loads parsed asset data from the device’s file system if available and valid.
     */
    fun loadFromFileSystem(): AssetData<T>? =
        try {
            val asset = readFileSystemAsset()
            // The raw text, possibly null, goes to the parser; a non-null result is paired with
            // that text as source, and any exception from parsing is swallowed below with no
            // event.
            parser.deserialize(asset)?.let { AssetData(data = it, source = asset) }
        } catch (_: Throwable) {
            null
        }

    /**
     * Loads parsed asset data from the app’s built-in assets.
     */
    fun loadFromAssets(): AssetData<T>? = try {
        val asset = readAssetsAsset()
        // Same flow as loadFromFileSystem but on the bundled asset, so a parse failure here is
        // also silent and only read errors reach analytics.
        parser.deserialize(asset)?.let { AssetData(data = it, source = asset) }
    } catch (_: Throwable) {
        null
    }
}
