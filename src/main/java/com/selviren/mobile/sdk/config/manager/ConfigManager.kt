/*
 * Loads and caches the SDK config file through the AssetLoader base class, which is wired with a
 * converter, an updater, a fetch loader and a persisted fallback cache for the Config2 resource.
 * Construction immediately calls loadAsset. Each changed asset goes to onAssetChanged, which
 * applies the analytics log level and the logger overrides from the config. The companion keeps
 * the first registered instance as a singleton, and getOrCreateInstance can also re-point that
 * instance's parent component.
 */
package com.selviren.mobile.sdk.config.manager

import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigFile
import com.selviren.mobile.sdk.core.io.configuration.model.getApplicableOverrides
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.AssetData
import com.selviren.mobile.sdk.asset.cache.AssetLoader
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.ConfigFileConverter
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.assetloading.preconditions.ConfigFileLoader
import com.selviren.mobile.sdk.common.io.asset.manager.config.precondition.PersistedConfigManager as PersistedConfig
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.ConfigUpdater
import com.selviren.mobile.sdk.logging.KlarnaLogger

import kotlin.jvm.JvmStatic

/**
 * A AssetLoader implementation responsible for managing cache of config file
 */
internal class ConfigManager(
    parentComponent: SdkComponent?
) : AssetLoader<ConfigFile>(parentComponent) {

    override var resource: WebResource = WebResource.Config2

    override var remoteSource: DataConverter<ConfigFile> = ConfigFileConverter(this)

    /**
     * Property initializers run in declaration order, so resource and remoteSource must stay
     * declared above the two strategies. Otherwise they would still be null when passed in.
     */
    override var loadStrategy: AssetUpdater<ConfigFile> = ConfigUpdater(this, remoteSource, resource)

    override var fetchStrategy: com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader<ConfigFile> = ConfigFileLoader(this, remoteSource, resource)

    /**
     * Each ConfigManager builds its own PersistedConfig. Under a lock on the PersistedConfig
     * companion, only the first one built is stored in PersistedConfig.instance.
     */
    override var fallbackAsset: AssetCache<Precondition>? = synchronized(PersistedConfig) {
        PersistedConfig(this).also {
            if (PersistedConfig.instance == null) {
                PersistedConfig.instance = it
            }
        }
    }

    /**
     * Resolved on every read from the options controller's resource endpoint. If the controller or
     * the endpoint is null, it falls back to the ALTERNATIVE_1 config URL.
     */
    override val url: String
        get() = ComponentAccessor.getOptionsController(this)?.resourceEndpoint?.configUrl
            ?: KlarnaResourceEndpoint.ALTERNATIVE_1.configUrl

    override val loadedEvent: AnalyticsEvent = AnalyticsEvent.FETCH_CONFIG_SUCCESS

    override val updatedEvent: AnalyticsEvent = AnalyticsEvent.UPDATE_CONFIG_SUCCESS

    override val loadedState: AnalyticsEvent = AnalyticsEvent.LOADED_PERSISTED_CONFIG_SUCCESS

    override val loadFailureMessage: String = "failedToLoadPersistedConfig"

    override val assetName: String = "failedToFetchConfig"

    /**
     * Init blocks run after the initializers declared above them, so loadAsset already has the
     * strategies, the fallback and the events set.
     */
    init {
        loadAsset()
    }

    override fun onAssetChanged(config: AssetData<ConfigFile>?) {
        // A null asset or a null data payload returns here without changing any setting.
        val configFile = config?.data ?: return
        updateLogLevel(configFile)
        updateOverrides(configFile)
    }

    // region loggingLevel

    private fun updateLogLevel(configFile: ConfigFile) {
        // Any Throwable is caught and only logged, so a malformed config cannot break the change
        // handling or stop updateOverrides from running.
        try {
            configFile.configuration?.featureToggles?.analytics?.logLevel?.let {
                AnalyticsContext.logLevel = it
            }
        } catch (exception: Throwable) {
            KlarnaLogger.log(this, "Failed to update analytics logging level, exception: ${exception.message}")
        }
    }

    // endregion

    // region overrides

    private fun updateOverrides(configFile: ConfigFile) {
        try {
            // Each override is applied only when it is non-null, so fields missing from the config
            // leave the current logger levels untouched.
            configFile.configuration.overrides?.getApplicableOverrides()?.also { configClientOverride ->
                configClientOverride.consoleLevelOverride?.let {
                    KlarnaLogger.loggingLevel = it
                }
                configClientOverride.consoleAccessOverride?.let {
                    KlarnaLogger.accessLevel = it
                }
            }
        } catch (exception: Throwable) {
            KlarnaLogger.log(this, "Failed to apply config overrides, exception: ${exception.message}")
        }
    }

    // region companion

    internal companion object {
        /**
         * The singleton instance of [ConfigManager]
         */
        private var instance: ConfigManager? = null

        fun getInstance(): ConfigManager? {
            return instance
        }

        private fun setInstance(instance: ConfigManager?) {
            ConfigManager.instance = instance
        }

        /**
         * Creates a new [ConfigManager] instance and sets the singleton instance
         * if it doesn't exist
         */
        @Synchronized
        fun createInstance(parentComponent: SdkComponent?) = ConfigManager(parentComponent).also {
            // A new manager is always built, which also runs loadAsset, but it is registered only
            // if no instance exists yet. @Synchronized makes this check-then-set atomic among
            // callers of createInstance.
            if (getInstance() == null) {
                setInstance(it)
            }
        }

        /**
         * Returns the singleton instance of [ConfigManager].
         * If it doesn't exist, a new [ConfigManager] instance is created and set as the singleton instance.
         */
        @JvmStatic
        @Deprecated("")
        fun getOrCreateInstance(parentComponent: SdkComponent?): ConfigManager {
            // Example: a first call with parent A creates and registers a manager. A later call
            // with parent B returns that same manager, with its parentComponent set to B. A call
            // with a null parent leaves the parent unchanged.
            if (getInstance() == null) {
                createInstance(parentComponent)
            }

            if (parentComponent !== null) {
                getInstance()?.parentComponent = parentComponent
            }

            // This relies on createInstance having registered an instance when none existed.
            return getInstance()!!
        }
    }

    // endregion
}
