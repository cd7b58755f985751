/*
 * Loads persisted precondition data for the message bridge through PreconditionConverter and its
 * dedicated loader and updater. MessageBridgeComponent's init creates one for each bridge, with
 * that bridge as parent, and stores the first one in instance. Loading starts as soon as
 * construction finishes.
 */
package com.selviren.mobile.sdk.messagebridge.persisted

import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.MessageBridgePreconditionsUpdater
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.MessageBridgePreconditionsLoader
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.PreconditionConverter

internal class PersistedMessageBridgeComponent(sdkComponent: SdkComponent) : AssetCache<Precondition>(sdkComponent) {
    override var resource: WebResource = WebResource.MessageBridgePreconditions

    override var remoteSource: DataConverter<Precondition> = PreconditionConverter(this)

    /**
     * Declared after remoteSource and resource, so it receives their initialized values, not
     * nulls.
     */
    override var fetchStrategy: AssetLoader<Precondition> = MessageBridgePreconditionsLoader(this, remoteSource, resource)

    override val loadFailureMessage: String = "failedToLoadPersistedMessageBridgePrecondition"

    override var loadStrategy: AssetUpdater<Precondition> = MessageBridgePreconditionsUpdater(this, remoteSource, resource)

    override val loadedState: AnalyticsEvent = AnalyticsEvent.LOADED_PERSISTED_MESSAGE_BRIDGE_PRECONDITION_SUCCESS

    /**
     * The accessors lock this companion object, which MessageBridgeComponent also locks for its
     * check-then-set. Unlike the components' instance, this setter is public.
     */
    companion object {
        /**
         * The first PersistedMessageBridgeComponent registered as the shared instance.
         */
        @get:Synchronized
        @set:Synchronized
        var instance: PersistedMessageBridgeComponent? = null
    }

    init {
        // Runs after all property initializers, so the loader and updater already exist when
        // loading starts.
        loadAsset()
    }
}
