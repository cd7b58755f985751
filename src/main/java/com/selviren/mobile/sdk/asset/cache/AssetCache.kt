package com.selviren.mobile.sdk.asset.cache

import com.selviren.mobile.sdk.core.analytics.access.createAnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.access.generateAssetFailedToLoadEvent
import com.selviren.mobile.sdk.core.analytics.access.sendAdvancedEvent
import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.assetloading.preconditions.AssetLoader
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.asset.update.AssetUpdater
import com.selviren.mobile.sdk.logging.loge
import com.selviren.mobile.sdk.a.params.WeakDelegate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * Lookup order is the in-memory currentAsset, then the file system, then bundled Android assets.
 * Coroutines run on IO under this cache's own Job.
 */
internal abstract class AssetCache<T>(parentComponent: SdkComponent?) : SdkComponent, CoroutineScope {

    /**
     * Reference to the parent component
     */
    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * Job to bridge the scope of the cache to the IO context
     */
    private var job = Job()

    /**
     * Coroutine context for the IO thread
     */
    private val ioContext: CoroutineContext = Dispatchers.IO + job

    /**
     * Abstract function to get the loader for the asset from memory (file system & Android Assets)
     */
    protected abstract val fetchStrategy: AssetLoader<T>

    /**
     * Abstract function to get the class implementing updater API for persisting the asset
     */
    protected abstract val loadStrategy: AssetUpdater<T>

    /**
     * Abstract function to get the converter for the remote source of [T]
     */
    abstract val remoteSource: DataConverter<T>

    /**
     * Abstract function to create the analytics event sent when the asset was loaded from the file system
     */
    protected abstract val loadedState: AnalyticsEvent

    /**
     * Abstract function to get resource
     */
    abstract val resource: WebResource

    /**
     * Get storage key
     */
    protected abstract val loadFailureMessage: String

    /**
     * Function giving an implementer the option to perform additional logic when [currentAsset] changes
     */
    open fun onAssetChanged(asset: AssetData<T>?) {
        // Default behavior is to do nothing
    }

    /**
     * Coroutine context getter
     */
    override val coroutineContext: CoroutineContext
        get() = ioContext

    /**
     * Asset currently held by the cache, every change is passed to [onAssetChanged]
     */
    var currentAsset: AssetData<T>? = null
        /**
         * Both accessors lock this instance, so onAssetChanged runs while that lock is held.
         */
        @Synchronized get
        @Synchronized set(value) {
            field = value

            // Notify
            onAssetChanged(value)
        }

    /**
     * Loads the data for the [AssetData] in the cache.
     *
     * @param forceReload indicates if the [AssetData] should be reloaded from memory without using the existing property [currentAsset]
     * @return Data represented by type [T] or null if data was missing
     */
    fun loadAssetData(forceReload: Boolean = false): T? {
        // Null when no source has the asset or loading threw.
        return loadAsset(forceReload)?.data
    }

    /**
     * Loads the [AssetData] for the cache
     *
     * @param forceReload indicates if the [AssetData] should be reloaded from memory without using the existing property [currentAsset]
     * @return [AssetData] or null if data was missing
     */
    fun findAsset(forceReload: Boolean = false): AssetData<T>? {
        return loadAsset(forceReload)
    }

    /**
     * Loads the [AssetData] for the cache
     *
     * @param forceReload indicates if the [AssetData] should be reloaded from memory without using the existing property [currentAsset]
     * @return [AssetData] or null if data was missing
     */
    fun loadAsset(forceReload: Boolean = false): AssetData<T>? {
        // With forceReload, if neither the file system nor the bundled assets has data,
        // currentAsset is set to null.
        try {
            // Check if already cached
            currentAsset?.takeIf { !forceReload }?.also {
                // Non-local return from the inline lambda exits loadAsset.
                return it
            }

            // Check persistence (files) first
            fetchStrategy.loadFromFileSystem()?.also { loaded ->
                currentAsset = loaded
                // Only file-system hits send this event, not cache hits or the bundled-asset
                // fallback.
                sendAdvancedEvent(createAnalyticsEvent(loadedState))
            } ?: run {
                // Fallback to assets
                val loaded = fetchStrategy.loadFromAssets()
                // Save for next time unless the resource failed to load
                loaded?.also {
                    // Copies the bundled asset into persistence so the next load finds it on the
                    // file system. It also sets currentAsset, so onAssetChanged fires here and
                    // again just below.
                    saveAsset(it)
                }
                // Update the cache with the newly loaded asset
                currentAsset = loaded
            }

            // return the current asset
            return currentAsset
        } catch (exception: Throwable) {
            // Any Throwable is logged and reported, and the caller gets null instead of an
            // exception.
            loge("failed to load ${resource}, error: ${exception.message}")
            sendAdvancedEvent(
                generateAssetFailedToLoadEvent(
                    loadFailureMessage,
                    "Failed to load ${resource.fallbackFileName} from persistence, error: ${exception.message}"
                )
            )
        }
        return null
    }

    /**
     * Save new [AssetData] to memory
     *
     * @param asset The [AssetData] to save
     */
    open fun saveAsset(asset: AssetData<T>?) {
        // Only errors raised before the coroutine is scheduled are swallowed here; errors inside
        // writeAssetContent occur in the coroutine.
        try {
            // Don't attempt to persist null asset
            if (asset == null) {
                // A null asset leaves currentAsset unchanged.
                return
            }

            // Update cache
            currentAsset = asset

            // Persist asynchronously off the main thread
            launch(Dispatchers.IO) {
                // currentAsset is already updated, so readers see the new asset before it is
                // persisted.
                loadStrategy.writeAssetContent(asset)
            }
        } catch (exception: Throwable) {
            // ignored
        }
    }
}
