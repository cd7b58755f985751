/*
 * Writes the source text of an AssetData into the app's files directory, under the WebResource's
 * fallback file name. Subclasses fix the data type and supply only failureKey. The SdkComponent
 * members look up their managers through ComponentAccessor, starting from this instance, and
 * writeAssetContent reports write failures through that same instance. Every instance writes under
 * the one shared AssetFileLock.
 */
package com.selviren.mobile.sdk.asset.update

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.a.params.WeakDelegate
import java.io.File

/**
 * Stores the content of a web asset as a file in the application's internal storage
 */
internal abstract class AssetUpdater<T>(
    parentComponent: SdkComponent?,
    parser: DataConverter<T>,
    private val assetName: WebResource
) : SdkComponent {

    /**
     * The key for which we send analytics event with the failure
     *
     * eg.: "failedToUpdateConfig" for config, "failedToUpdateKpWrapper" for KpWrapper
     */
    protected abstract val failureKey: String

    /**
     * Stored through WeakDelegate, starts from the constructor argument, and may be null.
     */
    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * Each of these getters calls ComponentAccessor again on every read, so nothing is cached here
     * and any of them can return null.
     */
    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.findAnalyticsManager(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.findApiFeaturesManager(this)

    override val assetsController: ComponentBase?
        get() = ComponentAccessor.findAssetsController(this)

    override val configManager: ConfigManager?
        get() = ComponentAccessor.findConfigManager(this)

    override val debugManager: DebugManager?
        get() = ComponentAccessor.findDebugManager(this)

    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.findExperimentsManager(this)

    override val optionsController: OptionsController?
        get() = ComponentAccessor.findOptionsController(this)

    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.findPermissionsController(this)

    /**
     * Persists the contents of an [AssetData] as a file in the application's internal storage, using UTF-8 encoding.
     *
     * @param asset The [AssetData] object whose contents will be written to a file.
     *
     * @return Writing result [Boolean]
     */
    fun writeAssetContent(asset: AssetData<T>?): Boolean {
        // A null asset or a null source leads to false below, with no log entry and no error
        // event.
        val content = asset?.source
        return try {
            if (content != null) {
                val fileName = assetName.fallbackFileName
                // When no application is set, no file is resolved and the method falls through to
                // false.
                val context = KlarnaMobileSDKCommon.application?.applicationContext
                val file = if (context != null) File(context.filesDir, fileName) else null
                if (file != null) {
                    // All AssetUpdater instances take this same lock, so two writes never run at
                    // once; writeText replaces any earlier file contents and encodes them as
                    // UTF-8.
                    synchronized(AssetFileLock) {
                        file.writeText(content)
                        // Because synchronized is inline, this returns from writeAssetContent
                        // itself; it is the only path that yields true.
                        return true
                    }
                }
            }
            false
        } catch (e: Throwable) {
            // Any throwable from resolving or writing the file is logged and also sent as an error
            // event under failureKey, e.g. failedToUpdateConfig for ConfigUpdater, before false is
            // returned.
            KlarnaLogger.log(this, "Failed to write ${assetName.fallbackFileName} to file, error: ${e.message}")
            ComponentAccessor.logEvent(
                this,
                ComponentAccessor.createErrorEvent(
                    this,
                    failureKey,
                    "Failed to update ${assetName.fallbackFileName} file, error: ${e.message}"
                )
            )
            false
        }
    }
}
