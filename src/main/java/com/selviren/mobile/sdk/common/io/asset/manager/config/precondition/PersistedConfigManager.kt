/*
 * Keeps the cached preconditions for `config.json`. A `PreconditionConverter` turns raw data into
 * `Precondition` values. A `ConfigPreconditionsUpdater` and a `ConfigPreconditionsLoader` are each
 * built with this cache, that converter and the `ConfigPreconditions` resource. The `AssetCache`
 * base reaches both through the overridden strategy properties, and loading starts as soon as an
 * instance is constructed.
 */
package com.selviren.mobile.sdk.common.io.asset.manager.config.precondition

import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.ConfigPreconditionsUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.ConfigPreconditionsLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.PreconditionConverter

/**
 * Implementation of [AssetCache] to be used for `config.json` preconditions.
 */
internal class PersistedConfigManager internal constructor(component: SdkComponent) :
    AssetCache<Precondition>(component) {

    private var state: WebResource = WebResource.ConfigPreconditions
    private var observer: DataConverter<Precondition> = PreconditionConverter(this)
    /**
     * Both strategies share the one converter and resource initialized just above, so these lines
     * must stay after those two fields.
     */
    private var fetcher: AssetUpdater<Precondition> = ConfigPreconditionsUpdater(this, observer, state)
    private var updater: AssetLoader<Precondition> = ConfigPreconditionsLoader(this, observer, state)
    override val loadedState: AnalyticsEvents.Event = AnalyticsEvents.Event.LOADED_PERSISTED_CONFIG_PRECONDITION_SUCCESS
    private val failureKey: String = "failedToLoadPersistedConfigPrecondition"

    override val resource: WebResource get() = state

    override val remoteSource: DataConverter<Precondition> = observer

    /**
     * `fetchStrategy` returns the `ConfigPreconditionsLoader` object, while `loadStrategy` below
     * returns the `ConfigPreconditionsUpdater`.
     */
    override val fetchStrategy: AssetLoader<Precondition> get() = updater

    override val loadStrategy: AssetUpdater<Precondition> get() = fetcher

    override val loadFailureMessage: String get() = failureKey

    init {
        // This runs after every property initializer above, so the converter, strategies and keys
        // are already set when loading starts.
        loadAssetData()
    }

    companion object {
        var instance: PersistedConfigManager? = null
    }
}
