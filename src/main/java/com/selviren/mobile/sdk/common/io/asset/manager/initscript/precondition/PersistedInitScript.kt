/*
 * Holds cached init script preconditions in the same shape as the `config.json` precondition
 * cache. One `PreconditionConverter` feeds an `InitScriptPreconditionsUpdater` and an
 * `InitScriptPreconditionsLoader`, both bound to the `InitPreconditions` resource. The
 * `AssetCache` base reaches them through the overrides. Constructing an instance starts loading at
 * once; `InitScript` creates one per instance and records the first in the companion.
 */
package com.selviren.mobile.sdk.common.io.asset.manager.initscript.precondition

import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.InitScriptPreconditionsUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.InitScriptPreconditionsLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.PreconditionConverter

/**
 * Implementation of [AssetCache] to be used for the init script preconditions.
 */
internal class PersistedInitScript internal constructor(component: SdkComponent) :
    AssetCache<Precondition>(component) {
    private var state: WebResource = WebResource.InitPreconditions
    private var observer: DataConverter<Precondition> = PreconditionConverter(this)
    private var fetcher: AssetUpdater<Precondition> = InitScriptPreconditionsUpdater(this, observer, state)
    private var updater: AssetLoader<Precondition> = InitScriptPreconditionsLoader(this, observer, state)
    private val loadedPrecondition: AnalyticsEvents.Event = AnalyticsEvents.Event.LOADED_PERSISTED_INIT_SCRIPT_PRECONDITION_SUCCESS
    private val failureKey: String = "failedToLoadPersistedInitScriptPrecondition"
    override val resource: WebResource get() = state

    override val remoteSource: DataConverter<Precondition> = observer

    /**
     * `fetchStrategy` yields the loader object and `loadStrategy` yields the updater.
     */
    override val fetchStrategy: AssetLoader<Precondition> get() = updater

    override val loadStrategy: AssetUpdater<Precondition> get() = fetcher

    override val loadFailureMessage: String get() = failureKey

    /**
     * This is a getter over `loadedPrecondition`, which is declared above, so the value is already
     * set when `init` triggers loading.
     */
    override val loadedState: AnalyticsEvents.Event get() = loadedPrecondition

    init {
        // Placed after all initializers so that the converter, both strategies and the failure key
        // are set before loading begins.
        loadAssetData()
    }

    companion object {
        var instance: PersistedInitScript? = null
    }
}
