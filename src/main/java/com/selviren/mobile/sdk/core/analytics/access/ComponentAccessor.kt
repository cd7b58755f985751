/*
 * Stateless helpers in three groups: manager lookups, analytics event building and sending, and
 * text and intent utilities. Lookups read the component's direct parent, while logEvent reads the
 * manager on the component itself. Most public functions are aliases that forward to one core
 * function each, so a change to eventBuilder, createEvent(component, name, message) or logEvent
 * reaches every alias. The extensions after the object wrap the same calls with the component as
 * receiver.
 */
package com.selviren.mobile.sdk.core.analytics.access

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.logging.KlarnaLogger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Job
import org.json.JSONArray
import java.util.Locale
import kotlin.coroutines.CoroutineContext

/**
 * Static helpers shared by the SDK's components: a component's controllers and managers are looked
 * up through its parent chain (the root component, which has no parent, holds the real ones), and
 * analytics events are built and handed to the analytics manager found that way.
 */
internal object ComponentAccessor {

    // region lookups through the parent component

    fun getAnalyticsManager(component: SdkComponent?): AnalyticsManager? = component?.parentComponent?.analyticsManager

    /**
     * Reads only the direct parent: a null component, or one whose parent is null, gets null, and
     * the root, having no parent, gets null for its own managers.
     */
    fun getApiFeaturesManager(component: SdkComponent?): ApiFeaturesManager? = component?.parentComponent?.apiFeaturesManager

    fun getAssetsController(component: SdkComponent?): ComponentBase? = component?.parentComponent?.assetsController

    fun getConfigManager(component: SdkComponent?): ConfigManager? = component?.parentComponent?.configManager

    fun getDebugManager(component: SdkComponent?): DebugManager? = component?.parentComponent?.debugManager

    fun getExperimentsManager(component: SdkComponent?): ExperimentsManager? = component?.parentComponent?.experimentsManager

    fun getOptionsController(component: SdkComponent?): OptionsController? = component?.parentComponent?.optionsController

    fun getPermissionsController(component: SdkComponent?): PermissionsController? = component?.parentComponent?.permissionsController

    /**
     * Each find* function returns exactly what its get* counterpart returns; none searches beyond
     * the one parent.
     */
    fun findAnalyticsManager(component: SdkComponent?): AnalyticsManager? = getAnalyticsManager(component)

    fun findApiFeaturesManager(component: SdkComponent?): ApiFeaturesManager? = getApiFeaturesManager(component)

    fun findAssetsController(component: SdkComponent?): ComponentBase? = getAssetsController(component)

    fun findConfigManager(component: SdkComponent?): ConfigManager? = getConfigManager(component)

    fun findDebugManager(component: SdkComponent?): DebugManager? = getDebugManager(component)

    fun findExperimentsManager(component: SdkComponent?): ExperimentsManager? = getExperimentsManager(component)

    fun findOptionsController(component: SdkComponent?): OptionsController? = getOptionsController(component)

    fun findPermissionsController(component: SdkComponent?): PermissionsController? = getPermissionsController(component)

    // endregion

    // region analytics

    fun eventBuilder(component: SdkComponent?, event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
        AnalyticsEvent.Builder(component, event.eventName, event.severity)

    /**
     * createEventBuilder, createEvent and createEventWithName are aliases of eventBuilder, which
     * takes the event's own name and severity.
     */
    fun createEventBuilder(component: SdkComponent?, event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
        eventBuilder(component, event)

    fun createEvent(component: SdkComponent?, event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
        eventBuilder(component, event)

    fun createEventWithName(component: SdkComponent?, event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
        eventBuilder(component, event)

    /**
     * An error event named [name] carrying the error [message].
     */
    fun createEvent(component: SdkComponent?, name: String, message: String?): AnalyticsEvent.Builder =
        AnalyticsEvent.Builder(component, name, AnalyticsEvents.Severity.Error).addError(name, message)

    /**
     * Both error aliases forward to createEvent(component, name, message): errorType "loadFailed"
     * with a null message gives an Error event named "loadFailed" carrying addError("loadFailed",
     * null).
     */
    fun createErrorEvent(component: SdkComponent?, errorType: String, message: String?): AnalyticsEvent.Builder =
        createEvent(component, errorType, message)

    fun createErrorEventBuilder(component: SdkComponent?, errorType: String, message: String?): AnalyticsEvent.Builder =
        createEvent(component, errorType, message)

    /**
     * A warning is an Info event named [name]; the message goes with it as an extra.
     */
    fun createWarning(component: SdkComponent?, name: String, message: String): AnalyticsEvent.Builder =
        AnalyticsEvent.Builder(component, name, AnalyticsEvents.Severity.Info).addExtra("message" to message)

    fun logEvent(component: SdkComponent?, event: AnalyticsEvent.Builder) {
        // Checks the component's own analyticsManager, not its parent's as getAnalyticsManager
        // does; a null component and a null manager both take the else branch.
        val manager = component?.analyticsManager
        if (manager != null) {
            manager.logEvent(event)
        } else {
            // Without a component tree the shared analytics context still takes the event.
            com.selviren.mobile.sdk.analytics.AnalyticsContext.logEventDeprecated(event)
        }
    }

    /**
     * Alias of logEvent, with the same fallback.
     */
    fun sendAnalyticsEvent(component: SdkComponent?, eventBuilder: AnalyticsEvent.Builder) {
        logEvent(component, eventBuilder)
    }

    /**
     * Writes at Logcat debug level only when the level is Verbose, so Off and Error drop the
     * message; the tag is the simple class name of from, e.g. "MessageQueue".
     */
    fun logDebug(from: Any, message: String) {
        if (KlarnaLogger.loggingLevel == com.selviren.mobile.sdk.api.KlarnaLoggingLevel.Verbose) {
            Log.d(from.javaClass.simpleName, message)
        }
    }

    /**
     * Adding the job makes parentJob the parent of coroutines launched with this context, so
     * cancelling parentJob cancels them.
     */
    fun createCoroutineContext(parentJob: Job, dispatcher: CoroutineDispatcher): CoroutineContext =
        parentJob + dispatcher

    // endregion

    // region text and intents

    /**
     * Lower-cased with every character that is not a letter or digit removed, so "load_payment
     * review" and "LoadPaymentReview" compare equal.
     */
    fun normalizeName(name: String): String =
        name.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)

    /**
     * The public method name of a payment step: "LoadPaymentReview" becomes "loadPaymentReview".
     */
    fun toActionName(name: String): String =
        name.replaceFirstChar { it.lowercase(Locale.ROOT) }

    /**
     * toJson and toJsonArray build the same thing: a JSONArray of the strings in list order.
     */
    fun toJson(list: List<String>): JSONArray = JSONArray(list)

    fun toJsonArray(list: List<String>): JSONArray = JSONArray(list)

    fun formatVariant(variant: String): String = variant

    /**
     * Session data may come Base64 encoded; anything that is not is returned as it is.
     */
    fun decodeSessionData(sessionData: String): String =
        try {
            // a strict decoder: Android's skips what is not Base64 and turns plain JSON into bytes
            String(java.util.Base64.getDecoder().decode(sessionData.trim()), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            // Reached for text outside the Base64 alphabet or with bad padding, such as JSON text;
            // the untrimmed original comes back. A plain word that happens to be valid Base64,
            // such as "abcd", is decoded instead, and bytes that are not valid UTF-8 become
            // replacement characters.
            sessionData
        }

    /**
     * Does more than check: when an activity resolves, it is started through
     * startExternalActivity, and true means it was started.
     */
    fun canResolveIntent(context: Context?, component: SdkComponent?, intent: Intent, newTask: Boolean): Boolean {
        // A null context gives false before anything is tried.
        val packageManager: PackageManager = context?.packageManager ?: return false
        if (intent.resolveActivity(packageManager) == null) return false
        return try {
            startExternalActivity(context, component, intent, newTask)
        } catch (e: ActivityNotFoundException) {
            // Caught here, so callers of this function see false instead of the exception.
            false
        }
    }

    /**
     * Starts [intent]; true once it was started.
     */
    fun startExternalActivity(context: Context?, component: SdkComponent?, intent: Intent, newTask: Boolean): Boolean {
        // Changes the caller's intent, and the new-task flag stays set after this call; starting
        // an activity from a context that is not an Activity needs this flag.
        if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // A null context throws rather than returning false; canResolveIntent returns earlier on
        // null, but direct callers must handle ActivityNotFoundException.
        context?.startActivity(intent) ?: throw ActivityNotFoundException("No context to start ${intent.data}")
        return true
    }

    // endregion
}

// region the same helpers as extensions of a component

internal fun SdkComponent.createEvent(event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
    ComponentAccessor.eventBuilder(this, event)

/**
 * Each extension passes this as the component. createEvent(name, message),
 * generateAssetFailedToLoadEvent and newErrorEvent build the same Error event, while
 * createEvent(event), createAnalyticsEvent and newEventBuilder build the same event from its enum
 * entry.
 */
internal fun SdkComponent.createEvent(name: String, message: String?): AnalyticsEvent.Builder =
    ComponentAccessor.createEvent(this, name, message)

/**
 * sendEvent, sendAdvancedEvent and logEvent are one call: it uses this component's own analytics
 * manager, else AnalyticsContext.
 */
internal fun SdkComponent.sendEvent(eventBuilder: AnalyticsEvent.Builder) =
    ComponentAccessor.logEvent(this, eventBuilder)

/**
 * Goes through logDebug, so it writes at Logcat debug level and only when the level is Verbose.
 */
internal fun SdkComponent.logInfo(message: String) = ComponentAccessor.logDebug(this, message)

/**
 * No level check happens here; the message and this component go straight to
 * KlarnaLogger.logError.
 */
internal fun SdkComponent.logError(message: String) {
    KlarnaLogger.logError(this, message)
}

internal fun SdkComponent.createAnalyticsEvent(event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
    ComponentAccessor.eventBuilder(this, event)

internal fun SdkComponent.generateAssetFailedToLoadEvent(name: String, message: String?): AnalyticsEvent.Builder =
    ComponentAccessor.createEvent(this, name, message)

internal fun SdkComponent.sendAdvancedEvent(eventBuilder: AnalyticsEvent.Builder) =
    ComponentAccessor.logEvent(this, eventBuilder)

internal fun SdkComponent.logEvent(eventBuilder: AnalyticsEvent.Builder) =
    ComponentAccessor.logEvent(this, eventBuilder)

internal fun SdkComponent.newEventBuilder(event: AnalyticsEvents.Event): AnalyticsEvent.Builder =
    ComponentAccessor.eventBuilder(this, event)

internal fun SdkComponent.newErrorEvent(name: String, message: String?): AnalyticsEvent.Builder =
    ComponentAccessor.createEvent(this, name, message)

/**
 * Region names such as "EU" or "NA" become the lower-case code used in the endpoint host.
 */
internal fun String.toRegionCode(): String = lowercase(Locale.ROOT)

// endregion
