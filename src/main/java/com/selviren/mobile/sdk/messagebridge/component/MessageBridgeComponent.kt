/*
 * Supplies one remotely fetched text asset, a script resource, backed by a persisted precondition
 * component that acts as its fallback. The address comes from the message bridge entry in the
 * loaded configuration, picked by the options' alternative endpoint, with a built-in default
 * otherwise. Components are built only through create. Each component's init registers or reuses
 * the shared persisted component, keeps its own persisted component as fallbackAsset, then calls
 * loadAsset. The first component created stays in instance.
 */
package com.selviren.mobile.sdk.messagebridge.component

import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.AssetLoader as RemoteAssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.MessageBridgeUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.MessageBridgeLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.StringConverter
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrls
import com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints.toUrlString
import com.selviren.mobile.sdk.messagebridge.persisted.PersistedMessageBridgeComponent

internal class MessageBridgeComponent private constructor(sdkComponent: SdkComponent?) :
    RemoteAssetCache<String>(sdkComponent) {

    /**
     * Evaluated on each access. Every failed step of the chain (config data, assets, the
     * MessageBridge url list, the alternative's match, its endpoint, or conversion) yields the
     * default address.
     */
    override val url: String
        get() {
            // Fetch the url from config.json
            val urlAccessor = ComponentAccessor.getConfigManager(this)
                ?: ConfigManager.getOrCreateInstance(parentComponent)
            urlAccessor.loadAssetData()?.configuration?.assets
                ?.let { it.findUrls(ConfigConstants.UrlNames.Assets.MessageBridge) }
                ?.urls
                ?.let { urls ->
                    val alternative = ComponentAccessor.getOptionsController(this)
                        ?.resourceEndpoint
                        ?.alternative
                    // If nothing matches, return@let null ends only the lambda, and the getter
                    // continues to the default.
                    val endpointUrl = urls.findUrl(alternative)
                        ?.endpoint
                        ?: return@let null
                    // The return inside this let leaves the whole getter with the converted
                    // endpoint.
                    endpointUrl.toUrlString()?.let { return it }
                }
            // If there is no URL from updated config.json, fall back to the default one.
            return "https://cdn.example/mobile-sdk/mobile-js-snippet/v1/app.min.js"
        }

    /**
     * The persisted precondition component of this asset, created on initialization.
     */
    override var fallbackAsset: AssetCache<Precondition>? = null

    override val assetName: String = "failedToFetchMessageBridge"
    override val loadedEvent: AnalyticsEvent = AnalyticsEvent.FETCH_MESSAGE_BRIDGE_SUCCESS
    override val updatedEvent: AnalyticsEvent = AnalyticsEvent.UPDATE_MESSAGE_BRIDGE_SUCCESS

    override var resource: WebResource = WebResource.MessageBridgeScript

    override var remoteSource: DataConverter<String> = StringConverter(this)

    /**
     * Initializers run top to bottom, so resource and remoteSource must be assigned above this
     * line. The loader holds the values it receives here, not later reassignments.
     */
    override var fetchStrategy: AssetLoader<String> = MessageBridgeLoader(this, remoteSource, resource)

    override val loadFailureMessage: String = "failedToLoadPersistedMessageBridge"

    /**
     * Gets the same converter and resource as fetchStrategy, captured at construction.
     */
    override var loadStrategy: AssetUpdater<String> = MessageBridgeUpdater(this, remoteSource, resource)

    override val loadedState: AnalyticsEvent = AnalyticsEvent.LOADED_PERSISTED_MESSAGE_BRIDGE_SUCCESS

    companion object {
        /**
         * The first MessageBridgeComponent created through [create].
         */
        @get:Synchronized
        @set:Synchronized
        var instance: MessageBridgeComponent? = null
            private set

        /**
         * Creates a new instance of MessageBridgeComponent.
         * The first created instance is kept as [instance].
         *
         * @param sdkComponent reference to the parent SDK component instance.
         *
         * @return a reference of the created instance.
         */
        @Synchronized
        fun create(sdkComponent: SdkComponent?): MessageBridgeComponent {
            // sdkComponent may be null here and is passed on as is. Each call constructs and
            // starts loading a new component, whether or not instance is already set.
            val messageBridgeComponent = MessageBridgeComponent(sdkComponent)
            if (instance == null) {
                instance = messageBridgeComponent
            }
            return messageBridgeComponent
        }
    }

    init {
        // Register the persisted component as the shared instance unless one already exists
        synchronized(PersistedMessageBridgeComponent) {
            // The lock is the companion object, the same monitor used by its @Synchronized
            // instance accessors, so the check and the assignment act as one. The persisted
            // component's own init, and so its loadAsset, runs while this lock is held.
            val persistedMessageBridge = PersistedMessageBridgeComponent(this)
            if (PersistedMessageBridgeComponent.instance == null) {
                PersistedMessageBridgeComponent.instance = persistedMessageBridge
            }

            // Each bridge keeps its own persisted component as fallback, even if a different one
            // is the shared instance.
            fallbackAsset = persistedMessageBridge
        }

        // Runs after fallbackAsset is set and the lock is released. Because this init comes after
        // the fallbackAsset initializer, the null default cannot undo the assignment.
        loadAsset()
    }
}
