/*
 * Provides the wrapper init script as a cached `String` asset, whose URL is resolved at read time
 * from the loaded configuration. A `StringConverter`, and a `KpWrapperUpdater` and
 * `KpWrapperLoader` built around it, are exposed to the `RemoteAssetCache` base through overrides.
 * Analytics events for the loaded, fetched and updated states and two failure keys are exposed the
 * same way. Each instance creates its own `PersistedInitScript` precondition cache, offers it as
 * `fallbackAsset`, then starts loading. The companion keeps the first instance created.
 */
package com.selviren.mobile.sdk.common.io.asset.manager.initscript

import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.AssetLoader as RemoteAssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.KpWrapperUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.KpWrapperLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.StringConverter
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants
import com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints.toUrlString
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrls
import com.selviren.mobile.sdk.common.io.asset.manager.initscript.precondition.PersistedInitScript

/**
 * Asset cache for the wrapper init script.
 * The script URL is taken from `config.json` if present, else a default URL is used.
 */
internal class InitScript private constructor(component: SdkComponent?) : RemoteAssetCache<String>(component) {
    /**
     * This is a getter rather than a stored value, so it reads `loadedPrecondition`, which is
     * declared further down, only when called.
     */
    override val loadedState: AnalyticsEvents.Event get() = loadedPrecondition
    private var state: WebResource = WebResource.WrapperInitScript
    private var observer: DataConverter<String> = StringConverter(this)
    private var fetcher: AssetUpdater<String> = KpWrapperUpdater(this, observer, state)
    private var updater: com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader<String> = KpWrapperLoader(this, observer, state)
    private var persistedLoader: AssetCache<Precondition>? = null
    private val loadedPrecondition: AnalyticsEvents.Event = AnalyticsEvents.Event.LOADED_PERSISTED_INIT_SCRIPT_SUCCESS
    private val failureKey: String = "failedToLoadPersistedInitScript"
    private val fetchFailureKey: String = "failedToFetchInitScript"
    private val fetchSuccessPrecondition: AnalyticsEvents.Event = AnalyticsEvents.Event.FETCH_INIT_SCRIPT_SUCCESS
    private val updateSuccessPrecondition: AnalyticsEvents.Event = AnalyticsEvents.Event.UPDATE_INIT_SCRIPT_SUCCESS
    override val url: String get() {
        // It prefers the config manager reachable through this component, and otherwise creates or
        // reuses one from `parentComponent`.
        val configManager = ComponentAccessor.getConfigManager(this)
            ?: ConfigManager.getOrCreateInstance(parentComponent)

        // Any null link in the chain falls through to the fixed default script URL. Such a link
        // can be a configuration that has not loaded, no `InitScript` URL entry, or no URL
        // matching the current alternative resource endpoint.
        return configManager.loadAssetData()?.configuration
            ?.assets?.findUrls(ConfigConstants.UrlNames.Assets.InitScript)
            ?.urls?.findUrl(ComponentAccessor.getOptionsController(this)?.resourceEndpoint?.alternative)
            ?.endpoint?.toUrlString()
            ?: "https://cdn.example/mobile-sdk/wrapper-init-script/v1/script/WrapperInitScript.js"
    }

    override val loadedEvent: AnalyticsEvents.Event get() = fetchSuccessPrecondition

    override val fallbackAsset: AssetCache<Precondition>? get() = persistedLoader

    override val updatedEvent: AnalyticsEvents.Event get() = updateSuccessPrecondition

    override val resource: WebResource get() = state

    override val remoteSource: DataConverter<String> = observer

    override val fetchStrategy: com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader<String> get() = updater

    override val loadStrategy: AssetUpdater<String> get() = fetcher

    override val loadFailureMessage: String get() = failureKey

    /**
     * `assetName` returns the fetch failure key rather than a file name.
     */
    override val assetName: String get() = fetchFailureKey

    init {
        // A new precondition cache is created each time; the first one is kept as the shared instance.
        val instance = synchronized(PersistedInitScript) {
            val created = PersistedInitScript(this)
            if (PersistedInitScript.instance == null) {
                PersistedInitScript.instance = created
            }
            created
        }
        // This is set before `loadAssetData` runs, so `fallbackAsset` already returns this
        // precondition cache during loading.
        persistedLoader = instance
        loadAssetData()
    }

    companion object {
        var instance: InitScript? = null

        /**
         * Every call builds a new `InitScript`, with its own precondition cache and its own load,
         * and returns that new object; only the first one built is stored in `instance`.
         */
        @Synchronized fun getOrCreate(component: SdkComponent?): InitScript {
            val provider = InitScript(component)
            if (instance == null) {
                instance = provider
            }
            return provider
        }
    }
}
