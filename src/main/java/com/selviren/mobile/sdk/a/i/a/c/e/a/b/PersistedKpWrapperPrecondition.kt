/*
 * Sets up a cache of Precondition assets by supplying the pieces the AssetCache base class works
 * with: the IndexPreconditions web resource, a PreconditionConverter, an updater and a loader that
 * share that converter and resource, plus the analytics event and failure message for a load. The
 * init block calls the inherited loadAsset during construction. The companion keeps one shared
 * instance that only setInstance can change.
 */
package com.selviren.mobile.sdk.a.i.a.c.e.a.b

import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.AssetCache
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.asset.converter.PreconditionConverter
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.assetloading.preconditions.KpWrapperPreconditionsLoader
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.asset.update.KpWrapperPreconditionsUpdater

internal class PersistedKpWrapperPrecondition(parentComponent: SdkComponent) : AssetCache<Precondition>(parentComponent) {

    override val resource: WebResource = WebResource.IndexPreconditions
    override val remoteSource: DataConverter<Precondition> = PreconditionConverter(this)
    /**
     * Kotlin runs property initializers in declaration order, so resource and remoteSource must
     * stay above this line and the loader below; otherwise these strategies would receive null.
     */
    override val loadStrategy: AssetUpdater<Precondition> = KpWrapperPreconditionsUpdater(
        this, remoteSource, resource)
    override val fetchStrategy: AssetLoader<Precondition> = KpWrapperPreconditionsLoader(
        this, remoteSource, resource)

    override val loadedState: AnalyticsEvent = AnalyticsEvent.LOADED_PERSISTED_KP_WRAPPER_PRECONDITION_SUCCESS

    override val loadFailureMessage: String = "failedToLoadPersistedKpWrapperPrecondition"

    // Loads the asset as soon as the manager is created.
    init {
        // This init block comes after all the overrides above, so they are already assigned when
        // loadAsset runs.
        loadAsset()
    }

    companion object {

        // Shared instance of this manager.
        var instance: PersistedKpWrapperPrecondition? = null
            private set

        /**
         * The setter is private but this function is internal, so any code in the module can
         * replace the instance or clear it with null.
         */
        internal fun setInstance(instance: PersistedKpWrapperPrecondition?) {
            this.instance = instance
        }
    }
}
