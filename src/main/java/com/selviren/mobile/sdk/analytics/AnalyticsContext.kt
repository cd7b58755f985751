/*
 * Filters analytics events by log level and posts each accepted one as JSON over HTTP on an IO
 * coroutine. logEvent checks shouldLogEvent against configuration overrides and the shared
 * companion logLevel. It then launches a coroutine that builds the event and hands it to
 * sendAnalyticsEvent, which calls postEvent. postEvent resolves the endpoint once per instance,
 * caches it in baseUrl, and adds the event name plus instance, session and timestamp query
 * parameters. Instances come from create, or from the lazily made shared instance behind the
 * deprecated static path, and most failures are logged or printed rather than thrown.
 */
package com.selviren.mobile.sdk.analytics

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Severity
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants
import com.selviren.mobile.sdk.core.io.configuration.model.config.AlternativeUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.AnalyticsLogLevel
import com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints.toUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrl
import com.selviren.mobile.sdk.core.io.configuration.model.config.findUrls
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.http.HttpClientProvider
import com.selviren.mobile.sdk.logging.loge
import com.selviren.mobile.sdk.logging.logw
import com.selviren.mobile.sdk.a.params.AppInfo
import com.selviren.mobile.sdk.a.params.JsonSerializer
import com.selviren.mobile.sdk.a.params.RandomIds
import com.selviren.mobile.sdk.a.params.WeakDelegate

import java.io.IOException

import kotlin.coroutines.CoroutineContext
import kotlin.jvm.Volatile

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import com.selviren.mobile.sdk.core.io.configuration.model.getApplicableOverrides
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

/**
 * A component that posts analytics events to a remote endpoint.
 */

internal class AnalyticsContext private constructor(
    parentComponent: SdkComponent?,
    internal val fallbackSessionId: String?,
    private val httpClient: OkHttpClient
) : SdkComponent, CoroutineScope {

    /**
     * Read by configManager; when this reads null, the ConfigManager singleton is used instead.
     */
    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * Endpoint cache: null until the first postEvent resolves it, then reused for every later post
     * from this instance and never reset, so configuration changes after that point do not move
     * the endpoint.
     */
    private var baseUrl: HttpUrl? = null

    /**
     * Unique ID for each "instance" of this class.
     */
    private val instanceId = lazy {
        // Computed on first access and then fixed, so every event from one instance carries the
        // same iid query value.
        RandomIds.nextRandomInt().toString()
    }

    /**
     * @see CoroutineScope.coroutineContext
     */
    override val coroutineContext: CoroutineContext = ComponentAccessor.createCoroutineContext(
        parentJob = Job(),
        dispatcher = Dispatchers.IO
    )

    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    override val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)

    override val configManager: ConfigManager?
        get() {
            val parent = parentComponent
            // Prefers the parent's manager so a child context reads the same configuration as its
            // parent.
            return if (parent != null) parent.configManager else ConfigManager.getInstance()
        }

    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)

    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)

    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)

    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)

    /**
     * Builds and sends the analytics event if its level should be logged.
     */

    internal fun logEvent(eventBuilder: AnalyticsEvent.Builder): Boolean {
        // The outer try catches failures from shouldLogEvent or launch; true means the event
        // passed the filter and a coroutine was started, not that it was delivered.
        return try {
            if (shouldLogEvent(eventBuilder)) {
                // The builder is built later on this coroutine, so the caller should not change it
                // after logEvent returns.
                launch(Dispatchers.IO) {
                    val event = try {
                        eventBuilder.build()
                    } catch (e: Throwable) {
                        // A build failure drops only this event; nothing is posted and the caller
                        // has already received true.
                        e.printStackTrace()
                        null
                    }
                    // Goes through the companion wrapper so anything escaping postEvent is printed
                    // instead of propagating out of the coroutine.
                    event?.let { sendAnalyticsEvent(this@AnalyticsContext, it) }
                }
                return true
            } else {
                return false
            }
        } catch (e: Throwable) {
            val message = StringBuilder()
                .append("Failed to log event: ")
                .append(eventBuilder.name)
                .append(" - ")
                .append(e.message)
                .toString()
            loge(message)
            false
        }
    }

    private fun shouldLogEvent(eventBuilder: AnalyticsEvent.Builder): Boolean {
        val configOverrides =
            configManager?.currentAsset?.data?.configuration?.overrides?.getApplicableOverrides()
        // Names in the force-log override list bypass the level check, e.g. a Debug event listed
        // here is sent even when the level is NONE.
        configOverrides?.analyticsForceLogEventsOverride?.let {
            if (it.contains(eventBuilder.name)) {
                return true
            }
        }
        // A configured level override wins over the companion logLevel. Levels are cumulative:
        // ERROR sends only Error, INFO sends Info and Error, DEBUG sends every severity.
        return when (configOverrides?.analyticsLevelOverride
            ?: logLevel) {
            AnalyticsLogLevel.NONE -> false
            AnalyticsLogLevel.ERROR -> eventBuilder.level == Severity.Error
            AnalyticsLogLevel.INFO -> eventBuilder.level == Severity.Info || eventBuilder.level == Severity.Error
            AnalyticsLogLevel.DEBUG -> true
        }
    }

    /**
     * Posts analytics event to remote data store.
     */
    private fun postEvent(event: AnalyticsEvent) {
        // Resolution runs only while baseUrl is null, so lookup and parsing happen once per
        // instance.
        if (baseUrl == null) {
            try {
                // Candidate URLs come from the analytics section of the current config asset; any
                // null along the chain gives null, which resolveBaseUrl turns into the default
                // string.
                val urls = configManager?.currentAsset?.data?.configuration?.analytics
                    ?.findUrls(ConfigConstants.UrlNames.Analytics.EvtV1)?.urls
                val newBaseUrl = resolveBaseUrl(urls).toHttpUrlOrNull()
                    ?.let { parsedBaseUrl ->
                        val url = parsedBaseUrl.newBuilder()
                        // The SDK path segment is added only when absent and the URL text contains
                        // in-app, e.g. a base ending in /v1/in-app gains it, while one already
                        // ending in it or lacking in-app stays unchanged.
                        if (!parsedBaseUrl.pathSegments.contains("inappsdk-android-v2.1.6")) {
                            if (parsedBaseUrl.toString().contains("in-app") || parsedBaseUrl.toString().contains("in-app/")) {
                                url.addPathSegment("inappsdk-android-v2.1.6")
                            }
                        }
                        url.build()
                    } ?: run {
                    // Reached when the resolved string does not parse, such as the empty string
                    // resolveBaseUrl returns after an exception; the hard-coded default is used
                    // instead.
                    loge("Unparsable base url, make sure you are working with right url")
                    "https://analytics.example/v1/in-app/inappsdk-android-v2.1.6".toHttpUrlOrNull()?.newBuilder()?.build()
                }
                baseUrl = newBaseUrl
            } catch (e: Throwable) {
                // An exception during lookup also sets the hard-coded default, so baseUrl stays
                // null only if that default fails to parse.
                loge("Failed to resolve endpoints for analytics, setting production endpoints as default.")
                baseUrl = "https://analytics.example/v1/in-app/inappsdk-android-v2.1.6".toHttpUrlOrNull()?.newBuilder()?.build()
            }
        }

        baseUrl?.let { baseUrl ->
            try {
                // Each event posts to base URL plus its own name, e.g. ".../<event
                // name>?iid=..&sid=..&timestamp=..".
                val urlBuilder = baseUrl.newBuilder().addPathSegment(event.name)
                // iid marks this instance; sid prefers the event's own session id and falls back
                // to the id given at construction, and can be null when both are.
                urlBuilder.addQueryParameter("iid", instanceId.value)
                urlBuilder.addQueryParameter(
                    "sid",
                    event.payloads.metadata.sessionId ?: fallbackSessionId
                )
                urlBuilder.addQueryParameter("timestamp", System.currentTimeMillis().toString())

                // The body is the event's map form serialized to JSON and sent with an
                // application/json content type.
                val json: String = JsonSerializer.toJson(event.toMap())
                val requestBody = json.toRequestBody("application/json".toMediaType())
                val request = Request.Builder()
                    .post(requestBody)
                    .url(urlBuilder.build())
                    .build()
                // execute blocks this IO thread until the response arrives; a non-success code is
                // only logged as a warning and the event is not retried.
                val response = httpClient.newCall(request).execute()
                if (response.isSuccessful) {
                    ComponentAccessor.logDebug(this, "Analytics Dispatcher: Submitted $logLevel: ${event.name}")
                } else {
                    logw("${event.name} + failed: ${response.code}, ${response.message}")
                }
                // Closing the response releases its connection back to the client.
                response.close()
            } catch (e: Throwable) {
                val message = StringBuilder()
                    .append("Failed to post event with exception: ")
                    .append(e.message)
                    .toString()
                loge(message)
            }
        } ?: run {
            // Reached only when baseUrl is still null after resolution.
            loge("Failed to post event. Analytics url was not correctly set.")
        }
    }

    /**
     * Passes the options controller's alternative endpoint and PRODUCTION to findUrl and converts
     * the match with toUrl; no list, match or endpoint gives the default string, while an
     * exception gives an empty string that postEvent then cannot parse.
     */
    private fun resolveBaseUrl(urls: ArrayList<AlternativeUrl>?): String {
        return try {
            val endpointUrl = urls?.let {
                val endpoint = optionsController?.endpoint()
                it.findUrl(endpoint?.alternative, ConfigConstants.Environment.PRODUCTION)?.endpoint
            }
                ?.toUrl()

            endpointUrl?.let { it.toString() }
                ?: "https://analytics.example/v1/in-app/inappsdk-android-v2.1.6"
        } catch (e: Throwable) {
            val message = StringBuilder()
                .append("Failed to get base url, exception: ")
                .append(e.message)
                .toString()
            loge(message)
            ""
        }
    }

    companion object AnalyticsContextBuilder {

        /**
         * Volatile so an instance published by one thread is seen by threads reading it outside
         * the lock.
         */
        @Volatile
        var instance: AnalyticsContext? = null

        /**
         * Process-wide level shared by every instance; shouldLogEvent uses it unless configuration
         * supplies a level override, and postEvent includes it in its debug log line.
         */
        var logLevel: AnalyticsLogLevel = AnalyticsLogLevel.INFO

        /**
         * The fast path returns the existing instance without locking; the shared instance has no
         * parent and no fallback session id, so sid comes only from the event itself.
         */
        private fun getOrCreateInstance(): AnalyticsContext {
            return instance ?: synchronized(this) {
                AnalyticsContext(null, null, httpClient = HttpClientProvider.getClient()).also {
                    instance = it
                }
            }
        }

        /**
         * Each call makes a separate instance with its own endpoint cache, iid and coroutine
         * scope; by default it gets a fresh random session id.
         */
        fun create(
            parentComponent: SdkComponent?,
            sessionId: String? = RandomIds.randomUuid().toString(),
            client: OkHttpClient = HttpClientProvider.getClient()
        ): AnalyticsContext {
            return AnalyticsContext(parentComponent, sessionId, client)
        }

        @Deprecated(
            "use an analytics function directly from any SDK component to make sure it passes all session information and has correct log level",
            level = DeprecationLevel.WARNING
        )
        /**
         * Routes through the shared parentless instance, so configManager falls back to the
         * ConfigManager singleton; the boolean from logEvent is discarded.
         */
        internal fun logEventDeprecated(
            eventBuilder: AnalyticsEvent.Builder
        ) {
            try {
                getOrCreateInstance().logEvent(eventBuilder)
            } catch (e: IllegalStateException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }

        /**
         * Called from the logEvent coroutine so a throw from postEvent is printed rather than
         * failing that coroutine.
         */
        private fun sendAnalyticsEvent(
            analyticsContext: AnalyticsContext,
            event: AnalyticsEvent
        ) {
            try {
                analyticsContext.postEvent(event)
            } catch (e: IOException) {
                e.printStackTrace()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }
}
