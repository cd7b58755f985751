/*
 * Fetches an asset over HTTP with OkHttp, then validates, stores and reports it through analytics
 * events. fetch first refreshes outdated local asset files and reloads them. It then sends a GET
 * request, adding If-Modified-Since from the fallback asset's stored stamp, and runs it on
 * Dispatchers.IO. Every outcome goes through one result handler, which deserializes the body,
 * wraps the Last-Modified header as a Precondition, validates against the stored state and then
 * saves both the asset and its precondition. validateAsset gets its verdict from
 * resolveValidation, which weighs the last-modified stamps against whether the content changed.
 * ManualFetchCallback is a separate handler that only replaces the in-memory currentAsset, with no
 * validation or saving.
 */
package com.selviren.mobile.sdk.asset.cache

import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.messaging.payload.AssetValidationPayload
import com.selviren.mobile.sdk.core.analytics.access.createEvent
import com.selviren.mobile.sdk.core.analytics.access.logError
import com.selviren.mobile.sdk.core.analytics.access.logInfo
import com.selviren.mobile.sdk.core.analytics.access.sendEvent
import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.http.HttpClientProvider
import com.selviren.mobile.sdk.asset.file.AssetFileManager
import com.selviren.mobile.sdk.logging.loge
import com.selviren.mobile.sdk.a.params.Result
import com.selviren.mobile.sdk.core.params.ValidationResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * An abstract superclass that manages loading of assets over HTTP or HTTPS.
 *
 * Subclasses provide the URL from which the asset is fetched via an HTTP GET request, see [url], and a fallback asset
 * holding the last modification stamp that is used for cache management and validation, see [fallbackAsset].
 */
internal abstract class AssetLoader<T>(sdkComponent: SdkComponent?) : AssetCache<T>(sdkComponent) {
    /**
     * Used as the event name when a fetch fails, see handleFetchError.
     */
    abstract val assetName: String

    /**
     * Read while the request is built; a value the builder rejects throws there, and no request is
     * launched.
     */
    abstract val url: String
    /**
     * Holds the last-modified precondition: its loaded data supplies If-Modified-Since, and its
     * remoteSource wraps and stores the new stamp. When null, neither the header nor a new
     * precondition is produced.
     */
    abstract val fallbackAsset: AssetCache<Precondition>?

    abstract val loadedEvent: AnalyticsEvent
    /**
     * Sent after each successful save, with the new lastModified as an extra.
     */
    abstract val updatedEvent: AnalyticsEvent

    private fun reportLoaded() {
        val event = createEvent(loadedEvent)
        sendEvent(event)
    }

    /**
     * Decision table, open for subclasses. With a cached stamp: a newer stamp gives SUCCESS for
     * changed content and UNCERTAIN for the same content; an equal stamp gives SUCCESS only for
     * the same content; an older stamp always gives FAILURE; a missing new stamp gives UNCERTAIN
     * for the same content and FAILURE otherwise. With no cached stamp: a missing new stamp gives
     * SUCCESS and a present one gives UNCERTAIN.
     */
    open fun resolveValidation(
        newAssetPrecondition: AssetData<Precondition>?,
        cachedAssetPrecondition: AssetData<Precondition>?,
        sameContent: Boolean
    ): ValidationResult {
        val lastModified = newAssetPrecondition?.data?.parseLastModified()
        val lastCachedModified = cachedAssetPrecondition?.data?.parseLastModified()

        return if (lastCachedModified != null) {
            if (lastModified != null) {
                if (lastModified.after(lastCachedModified)) {
                    if (sameContent) ValidationResult.UNCERTAIN else ValidationResult.SUCCESS
                } else if (lastModified == lastCachedModified) {
                    if (sameContent) ValidationResult.SUCCESS else ValidationResult.FAILURE
                } else {
                    ValidationResult.FAILURE
                }
            } else {
                if (sameContent) ValidationResult.UNCERTAIN else ValidationResult.FAILURE
            }
        } else {
            if (lastModified == null) ValidationResult.SUCCESS else ValidationResult.UNCERTAIN
        }
    }

    /**
     * Fetch the asset from remote and store it if it was updated.
     */
    fun fetch(onFinished: (() -> Unit)? = null) {
        // Replace outdated asset files and reload the asset from them
        try {
            KlarnaMobileSDKCommon.application?.applicationContext?.apply {
                // When outdated, the asset and its fallback are both overwritten before
                // loadAsset(true), so the reload reads a matching pair of files.
                if (AssetFileManager.isAssetOutdated(this@AssetLoader, this, fallbackAsset?.resource)) {
                    AssetFileManager.copyAssetToFile(this, resource)
                    AssetFileManager.copyAssetToFile(this, fallbackAsset?.resource)
                    loadAsset(true)
                }
            }
        } catch (exception: Throwable) {
            // Failing to refresh the asset files does not stop the remote fetch
        }

        // Construct request
        val request: Request? = try {
            // The conditional header is added only when the fallback has stored data, which lets
            // the server answer 304.
            Request
                .Builder()
                .url(url)
                .get().apply {
                    // Cache management
                    fallbackAsset?.loadAssetData()?.apply {
                        header(HTTP_HEADER_IF_MODIFIED_SINCE, lastModified)
                    }
                }
                .build()
        } catch (exception: Throwable) {
            // A null request means nothing is launched below.
            loge("Failed to create a network request to fetch asset, message: ${exception.message}")
            null
        }

        // Function to be called upon result
        val onResult: (Result<Throwable, Response?>) -> Unit = { result ->
            try {
                // The error branch reports the failure; the value branch gets null for 304 and
                // other non-200 codes and then only calls onFinished.
                result.fold(errorOp = { failure: Throwable ->
                    handleFetchError(failure.message)
                    onFinished?.invoke()
                }, valueOp = { response: Response? ->
                    val responseString = response?.body?.string()
                    if (responseString != null) {
                        // If the body does not deserialize, nothing is saved and no event is sent,
                        // but onFinished still runs.
                        remoteSource.deserialize(responseString)?.let { asset ->
                            val unvalidatedAsset = AssetData<T>(asset, responseString)
                            var unvalidatedAssetPrecondition: AssetData<Precondition>? = null
                            try {
                                // A missing header, or a null fallbackAsset, leaves the
                                // precondition null.
                                response.header(HTTP_HEADER_LAST_MODIFIED)?.let { lastModified ->
                                    val rawPrecondition = Precondition(lastModified)
                                    unvalidatedAssetPrecondition =
                                        fallbackAsset?.remoteSource?.wrap(rawPrecondition)
                                }
                            } catch (exception: Throwable) {
                                // The asset is kept without a precondition
                                unvalidatedAssetPrecondition = null
                            }
                            reportLoaded()
                            // Must run before saveAsset, because it compares the new asset with
                            // the one currently stored; saving first would compare the asset with
                            // itself.
                            validateAsset(unvalidatedAsset, unvalidatedAssetPrecondition)

                            saveAsset(unvalidatedAsset)
                            // Called even when the precondition is null.
                            fallbackAsset?.saveAsset(unvalidatedAssetPrecondition)

                            logInfo(
                                "$resource updated to version: ${unvalidatedAssetPrecondition?.data?.lastModified ?: "unknown"}"
                            )
                            // Null when no Last-Modified header arrived.
                            val lasModified = unvalidatedAssetPrecondition?.data?.lastModified
                            val event = createEvent(updatedEvent)
                            event.addExtra("lastModified" to lasModified)
                            sendEvent(event)
                        }
                    }
                    onFinished?.invoke()
                })
            } catch (exception: Throwable) {
                // Exceptions thrown inside fold, such as while reading the body, are reported like
                // a network failure.
                handleFetchError(exception.message)
                onFinished?.invoke()
            }
        }

        // Launch request
        request?.let {
            // execute() blocks, so the call runs on the IO dispatcher, and onResult runs on that
            // same coroutine.
            launch(Dispatchers.IO) {
                try {
                    val result = client.newCall(request).execute()
                    // Only a 200 response is passed on open; the handler reads and consumes its
                    // body. Other codes are closed here first.
                    when (result.code) {
                        HTTP_REQUEST_SUCCESS -> { onResult(Result.Value(result)) }
                        HTTP_REQUEST_FILE_NOT_MODIFIED -> {
                            result.close()
                            logInfo("$resource already up to date")
                            onResult(Result.Value(null))
                        }
                        else -> { result.close(); onResult(Result.Value(null)) }
                    }
                } catch (exception: Throwable) {
                    onResult(Result.Error(exception))
                }
            }
        }
    }

    /**
     * Validate the given asset against the cached asset if possible.
     */
    fun validateAsset(newAsset: AssetData<T>?, newAssetPrecondition: AssetData<Precondition>?): ValidationResult {
        // Stays UNCERTAIN when any step throws.
        var result: ValidationResult = ValidationResult.UNCERTAIN

        try {
            val cachedAsset = fallbackAsset?.findAsset()
            val latestAsset = findAsset()
            // Content equality decides the sameContent input of resolveValidation.
            val sameContent = newAsset == latestAsset
            result = resolveValidation(newAssetPrecondition, cachedAsset, sameContent)

            reportValidation(result, newAsset, newAssetPrecondition, latestAsset, cachedAsset, sameContent)
        } catch (exception: Throwable) {
            val message = "Failed to validate asset, exception: ${exception.message}"
            sendEvent(createEvent(AnalyticsEvent.ASSET_VALIDATION_ERROR.eventName, message))
            result = ValidationResult.UNCERTAIN
        }

        return result
    }

    private fun reportValidation(
        result: ValidationResult,
        newAsset: AssetData<T>?,
        newAssetPrecondition: AssetData<Precondition>?,
        latestAsset: AssetData<T>?,
        cachedAsset: AssetData<Precondition>?,
        sameContent: Boolean
    ) {
        // Maps each verdict to its own event; FAILURE is built through the event-name overload.
        val event = when (result) {
            ValidationResult.SUCCESS ->
                createEvent(AnalyticsEvent.ASSET_VALIDATION_SUCCESS)
            ValidationResult.UNCERTAIN ->
                createEvent(AnalyticsEvent.ASSET_VALIDATION_UNCERTAIN)
            ValidationResult.FAILURE ->
                createEvent(AnalyticsEvent.ASSET_VALIDATION_FAILURE.eventName, null)
        }
        // The payload carries both preconditions and the content flag.
        event.addPayload(
            AssetValidationPayload(
                resource,
                newAssetPrecondition?.data,
                cachedAsset?.data,
                sameContent
            )
        )
        sendEvent(event)
    }

    /**
     * Named by assetName, with the message built from the resource file name.
     */
    private fun handleFetchError(message: String?) {
        val event = createEvent(
            assetName, "Failed to fetch ${resource.fileName} from remote, error: $message"
        )
        sendEvent(event)
    }

    /**
     * Fetch handler that only replaces currentAsset in memory. The caller sets onFinished before
     * invocation, and it is called on every path.
     */
    class ManualFetchCallback(private val asset: AssetLoader<Any>, private val source: String) : (Result<Throwable, Response?>) -> Unit {
        var onFinished: (() -> Unit)? = null

        override fun invoke(result: Result<Throwable, Response?>) {
            try {
                result.fold(errorOp = { failure: Throwable ->
                    asset.logError(
                        "Failed to manually fetch ${asset.resource.fileName} from remote (${source}), error: ${failure.message}"
                    )
                    onFinished?.invoke()
                }, valueOp = { response: Response? ->
                    response?.body?.string()?.let { responseString ->
                        asset.remoteSource.deserialize(responseString)?.let { remoteSource ->
                            asset.currentAsset = AssetData(remoteSource, responseString)
                        }
                    }
                    onFinished?.invoke()
                })
            } catch (exception: Throwable) {
                asset.logError(
                    "Failed to manually fetch ${asset.resource.fileName} from remote (${source}), error: ${exception.message}"
                )
                onFinished?.invoke()
            }
        }
    }

    private companion object {
        private const val HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since"
        private const val HTTP_HEADER_LAST_MODIFIED = "Last-Modified"

        private const val HTTP_REQUEST_SUCCESS = 200
        private const val HTTP_REQUEST_FILE_NOT_MODIFIED = 304
    }

    /**
     * Created on first use and reused for every fetch of this instance.
     */
    private val client: OkHttpClient by lazy { HttpClientProvider.getClient() }
}
