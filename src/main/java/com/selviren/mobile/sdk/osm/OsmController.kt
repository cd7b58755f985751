/*
 * OsmController acts as its own SDK component and coroutine scope. It builds the analytics,
 * config, assets, options and version helpers around itself and returns null for the parent, API
 * features, permissions and experiments. osmState is the parameter set shared by placement fetches
 * and analytics payloads. Construction tries to set up assets and then checks the SDK version.
 * fetchPlacement runs the fetcher under the IO-plus-job context, then moves to Main to store
 * placementConfig, call one of the caller's callbacks and send an event. openUrl starts the
 * internal browser from hostActivity and reports success or failure as analytics events.
 */
package com.selviren.mobile.sdk.osm

import android.app.Activity
import android.content.Intent

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.api.osm.KlarnaOSMError
import com.selviren.mobile.sdk.core.io.osm.configuration.PlacementConfig
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.browser.ui.InternalBrowserActivity
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.core.natives.version.SDKVersionController
import com.selviren.mobile.sdk.a.SdkType
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.core.analytics.access.createErrorEvent
import com.selviren.mobile.sdk.core.analytics.access.createEvent
import com.selviren.mobile.sdk.core.analytics.access.sendEvent
import com.selviren.mobile.sdk.messaging.payload.EventPayloads
import com.selviren.mobile.sdk.component.ExtendedComponent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.osm.placement.OsmPlacementFetcher
import com.selviren.mobile.sdk.component.base.DefaultComponent as AssetsController
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.logging.loge
import com.selviren.mobile.sdk.a.params.WeakDelegate

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Controls the rendering of OSM content
 */
internal class OsmController(resourceEndpoint: KlarnaResourceEndpoint) : CoroutineScope, ExtendedComponent {

    /**
     * Coroutine context
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Scoped job for coroutines
     */
    private val job = Job()

    /**
     * The getter always returns null and the setter discards its value, so this component never
     * reports a parent.
     */
    override var parentComponent: SdkComponent?
        get() = null
        set(value) {}

    override val analyticsManager: AnalyticsManager = AnalyticsManager(
        this,
        AnalyticsContext.create(this)
    )

    override val configManager: ConfigManager = ConfigManager.getOrCreateInstance(this)

    override val assetsController: AssetsController = AssetsController(this)

    override val debugManager: DebugManager = DebugManager()

    /**
     * This getter and the two like it below return null on every read, so callers must treat these
     * managers as absent.
     */
    override val apiFeaturesManager: ApiFeaturesManager?
        get() = null

    override val permissionsController: PermissionsController?
        get() = null

    /**
     * The options are tagged with the OSM SDK type and the endpoint given to the constructor.
     */
    override val optionsController: OptionsController =
        OptionsController(SdkType.OsmType.instance, resourceEndpoint)

    override val experimentsManager: ExperimentsManager?
        get() = null

    /**
     * Fetches placement configurations
     */
    val dataController = OsmPlacementFetcher(this)

    /**
     * Used only in init, where checkVersion runs once per controller.
     */
    private val sdkVersionController = SDKVersionController(this)

    /**
     * Parameters used for fetching placements and for analytics payloads
      */
    var osmState =
        OsmClientParams(null, null, "en-US", null, OsmDefaults.environment(), null, OsmDefaults.theme())

    /**
     * Overwritten on Main by each fetch result, including null or content-less configs.
     */
    var placementConfig: PlacementConfig? = null

    /**
     * Read once into a local in openUrl, so the null check and the launch use the same value.
     */
    var hostActivity: Activity? by WeakDelegate()

    /**
     * Initializes assets and starts the SDK version controller.
     */
    init {
        // Any Throwable here, including the deliberate NullPointerException, is only logged, so
        // construction goes on without assets.
        try {
            val application = KlarnaMobileSDKCommon.application
            // The safe call throws both when application is null and when its context is null.
            if (application?.applicationContext == null) {
                throw NullPointerException("Failed to retrieve application context")
            }
            assetsController.releaseControllers()
        } catch (exception: Throwable) {
            loge("Failed to initialize assets, error: ${exception.message}")
        }
        // Runs whether or not asset setup succeeded.
        sdkVersionController.checkVersion()
    }

    /**
     * Handles opening a url with the internal browser.
     * @param url The url to open with the web view.
     */
    fun openUrl(url: String) {
        val activity = hostActivity
        if (activity != null) {
            try {
                val intent = Intent(
                    activity,
                    InternalBrowserActivity::class.java
                ).apply {
                    // The url is wrapped in a JSON-shaped string under the key uri, so "a/b"
                    // becomes {"uri":"a/b"}.
                    putExtra(
                        "url_data",
                        "{\"uri\":\"$url\"}"
                    )
                    putExtra(
                        "3dSecure",
                        false
                    )
                    putExtra(
                        "hideAddressBar",
                        true
                    )
                    putExtra(
                        "session_id",
                        analyticsManager.getSessionId()
                    )
                    // Assigning flags replaces any earlier flags with NEW_TASK alone.
                    flags = (Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                activity.startActivity(intent)
                // Built only after startActivity returns without throwing; the payload joins
                // osmState with the opened url.
                val event = createEvent(this, AnalyticsEvents.Event.OSM_OPEN_URL_SUCCESS).apply {
                    addPayload(
                        EventPayloads.build(
                            osmState,
                            url
                        )
                    )
                }
                sendEvent(this, event)
            } catch (exception: Throwable) {
                // This catches failures from building the intent, starting the activity or sending
                // the success event, and reports the exception message.
                val errorEvent = createErrorEvent(
                    this,
                    "osmFailedToOpenUrl",
                    "OSM tried to open a url but failed. Error: ${exception.message}"
                )
                sendEvent(this, errorEvent)
            }
        } else {
            // With no host activity nothing is launched; only an error event with the fixed
            // message is sent.
            val errorEvent = createErrorEvent(
                this,
                "osmFailedToOpenUrl",
                EVENT_FAILURE_MESSAGE
            )
            sendEvent(this, errorEvent)
        }
    }

    /**
     * Fetches the placement configuration from the API.
     * @param onSuccess The success callback to trigger after receiving a valid placement configuration.
     * @param onError The error callback to trigger when fetching fails or the placement configuration is invalid.
     */
    fun fetchPlacement(
        onSuccess: (PlacementConfig) -> Unit,
        onError: (KlarnaOSMError) -> Unit
    ) {
        // Runs on Dispatchers.IO under job, so the fetch stays off the main thread.
        launch {
            dataController.fetchPlacement(
                osmState,
                { config ->
                    this.launch(Dispatchers.Main) {
                        // The config is stored before it is checked, so an invalid result still
                        // replaces the previous one.
                        placementConfig = config
                        // A null config and a config with null content are both handled as
                        // invalid: onError gets a non-fatal KlarnaOSMError and a matching error
                        // event is sent.
                        if (config?.content != null) {
                            onSuccess(config)
                            // Sent only after onSuccess returns, so an exception thrown by the
                            // caller's callback stops this event.
                            val event = createEvent(this@OsmController, AnalyticsEvents.Event.OSM_RENDER_SUCCESS).apply {
                                addPayload(
                                    EventPayloads.build(
                                        osmState
                                    )
                                )
                            }
                            sendEvent(this@OsmController, event)
                        } else {
                            onError(
                                KlarnaOSMError(
                                    "KlarnaOSMErrorInvalidPlacementConfig",
                                    EVENT_FETCHED_INVALID_PLACEMENT,
                                    false
                                )
                            )
                            sendEvent(
                                this@OsmController, createErrorEvent(
                                    this@OsmController,
                                    "osmFetchedInvalidPlacement",
                                    EVENT_FETCHED_INVALID_PLACEMENT
                                )
                            )

                        }
                    }
                },
                { error ->
                    this.launch(Dispatchers.Main) {
                        // The fetcher's error goes to the caller unchanged, and its message
                        // becomes the analytics error text.
                        onError(error)
                        sendEvent(
                            this@OsmController, createErrorEvent(
                                this@OsmController,
                                "osmFailedToFetchPlacement",
                                error.message
                            )
                        )
                    }
                }
            )
        }
    }

}

/**
 * One message shared by the KlarnaOSMError handed to callers and the analytics error event.
 */
private const val EVENT_FETCHED_INVALID_PLACEMENT = "Placement config is invalid."
/**
 * Used only when openUrl finds no host activity.
 */
private const val EVENT_FAILURE_MESSAGE = "OSM tried to open a url but the host activity was null."
