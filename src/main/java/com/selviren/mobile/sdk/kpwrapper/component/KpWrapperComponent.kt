/*
 * Supplies one text asset fetched from a remote address, paired with a persisted precondition
 * asset that serves as its fallback. The url getter takes the address from the loaded
 * configuration and the options' alternative endpoint, and uses a built-in address when that
 * fails. The loader and updater share the same converter and resource. Construction goes through
 * create: init registers the precondition component, stores it as fallbackAsset and then calls
 * loadAsset. Only the first component created is kept in instance, but each call still builds and
 * loads a new one.
 */
package com.selviren.mobile.sdk.kpwrapper.component

import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.AssetLoader as RemoteAssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.KpWrapperUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.KpWrapperLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.StringConverter
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrls
import com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints.toUrlString
import com.selviren.mobile.sdk.a.i.a.c.e.a.b.PersistedKpWrapperPrecondition

internal class KpWrapperComponent private constructor(sdkComponent: SdkComponent) :
    RemoteAssetCache<String>(sdkComponent) {

    /**
     * Recomputed on every read, never cached. A null at any step falls through to the default
     * address below: no config data, no assets, no KpWrapper entry, no match for the alternative,
     * no endpoint, or an endpoint that toUrlString cannot convert.
     */
    override val url: String
        get() {
            // Fetch the url from config.json
            val urlAccessor = ComponentAccessor.getConfigManager(this)
                ?: ConfigManager.getOrCreateInstance(parentComponent)
            urlAccessor.loadAssetData()?.configuration?.assets
                ?.let { it.findUrls(ConfigConstants.UrlNames.Assets.KpWrapper) }
                ?.urls
                ?.let { urls ->
                    val alternative = ComponentAccessor.getOptionsController(this)
                        ?.resourceEndpoint
                        ?.alternative
                    // The alternative may be null and is passed to findUrl as is. return@let null
                    // only leaves this lambda, so control reaches the default address instead of
                    // leaving the getter.
                    val endpointUrl = urls.findUrl(alternative)
                        ?.endpoint
                        ?: return@let null
                    // This return is non-local and exits the getter itself, so a converted
                    // endpoint takes precedence over the default.
                    endpointUrl.toUrlString()?.let { return it }
                }
            // If there is no URL from updated config.json, fall back to the default one.
            return "https://cdn.example/mobile-sdk/payments-wrapper-v2/v1/index.html"
        }

    /**
     * The persisted precondition component of this asset, created on initialization.
     */
    override var fallbackAsset: AssetCache<Precondition>? = null

    override val assetName: String = "failedToFetchKpWrapper"

    override val loadedEvent = AnalyticsEvent.FETCH_KP_WRAPPER_SUCCESS

    override val updatedEvent = AnalyticsEvent.UPDATE_KP_WRAPPER_SUCCESS

    override var resource: WebResource = WebResource.IndexHtml

    override var remoteSource: DataConverter<String> = StringConverter(this)

    /**
     * Kotlin runs property initializers in declaration order, so remoteSource and resource must
     * stay declared above this line. The loader keeps the values passed here, so assigning either
     * property later does not reach it.
     */
    override var fetchStrategy: AssetLoader<String> = KpWrapperLoader(this, remoteSource, resource)

    override val loadedState: AnalyticsEvent = AnalyticsEvent.LOADED_PERSISTED_KP_WRAPPER_SUCCESS

    override val loadFailureMessage: String = "failedToLoadPersistedKpWrapper"

    /**
     * Like fetchStrategy, this captures remoteSource and resource at construction.
     */
    override var loadStrategy: AssetUpdater<String> = KpWrapperUpdater(this, remoteSource, resource)

    companion object {
        /**
         * The first KpWrapperComponent created through [create].
         */
        @get:Synchronized
        @set:Synchronized
        var instance: KpWrapperComponent? = null
            private set

        /**
         * Creates a new instance of KpWrapperComponent.
         * The first created instance is kept as [instance].
         *
         * @param sdkComponent reference to the parent SDK component instance.
         *
         * @return a reference of the created instance.
         */
        @Synchronized
        fun create(sdkComponent: SdkComponent): KpWrapperComponent {
            // This full construction runs, including creating the precondition component and
            // calling loadAsset, even when instance is already set.
            val kpWrapperComponent = KpWrapperComponent(sdkComponent)
            if (instance == null) {
                instance = kpWrapperComponent
            }
            return kpWrapperComponent
        }
    }

    init {
        // Register the persisted component as the shared instance unless one already exists
        synchronized(PersistedKpWrapperPrecondition) {
            // Holding the companion's lock makes the null check and setInstance a single step, so
            // concurrent constructions cannot both register. The precondition gets this component
            // as its parent and becomes fallbackAsset even when another one already holds the
            // shared slot.
            val persistedKpWrapper = PersistedKpWrapperPrecondition(this)
            if (PersistedKpWrapperPrecondition.instance == null) {
                PersistedKpWrapperPrecondition.setInstance(persistedKpWrapper)
            }

            fallbackAsset = persistedKpWrapper
        }
        // This init follows every property initializer, so the null default of fallbackAsset
        // cannot overwrite the value set above. Loading starts only after the lock is released.
        loadAsset()
    }
}
