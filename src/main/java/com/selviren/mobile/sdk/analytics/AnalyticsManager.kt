/*
 * Sends analytics event builders to an AnalyticsContext after stamping each one with a session
 * label and the SDK type. As an SdkComponent with a parent, it exposes shared components by
 * passing itself to ComponentAccessor on every read, with no caching. Failures while logging stay
 * inside logEvent.
 */
package com.selviren.mobile.sdk.analytics

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase as AssetsController
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.a.params.WeakDelegate

internal class AnalyticsManager(
    parentComponent: SdkComponent?,
    private val logger: AnalyticsContext,
) : SdkComponent {
    /**
     * Resolved anew on each read, as are all the getters below, so each returns whatever the
     * accessor finds at that moment, including null.
     */
    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    override val assetsController: AssetsController?
        get() = ComponentAccessor.getAssetsController(this)

    override val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)

    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)

    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)

    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)

    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)

    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * This can be null, and that null goes straight to addLabel in logEvent.
     */
    fun getSessionId(): String? {
        return this.logger.fallbackSessionId
    }

    fun logEvent(eventBuilder: AnalyticsEvent.Builder) {
        try {
            // Both fields are added before forwarding, so the context gets a builder that is
            // already labeled. If either add throws, nothing is forwarded. sdkType is null when
            // there is no options controller.
            eventBuilder.addLabel(getSessionId())
            eventBuilder.addNativeInfo(optionsController?.sdkType)
            logger.logEvent(eventBuilder)
        } catch (error: Throwable) {
            // A failure to log is reported, never rethrown
            val errorMessage = StringBuilder("Failed to log event: ")
                .append(eventBuilder.name)
                .append(" - ")
                .append(error.message)
                .toString()
            // A null error.message is appended as the text "null", giving for example "Failed to
            // log event: X - null".
            KlarnaLogger.log(this, errorMessage)
        }
    }
}
