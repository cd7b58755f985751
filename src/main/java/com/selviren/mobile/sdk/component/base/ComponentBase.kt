/*
 * Defines an abstract SDK component whose subclasses supply three optional controllers. Shared
 * managers are resolved through ComponentAccessor each time they are read, and the parent is held
 * through WeakDelegate. releaseControllers fetches the config first and then, in the fetch
 * callback, refreshes the secondary, primary and tertiary controllers in that order. A null
 * manager or controller means that step is simply skipped.
 */
package com.selviren.mobile.sdk.component.base

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.common.io.asset.manager.initscript.InitScript as InitScriptComponent
import com.selviren.mobile.sdk.kpwrapper.component.KpWrapperComponent
import com.selviren.mobile.sdk.messagebridge.component.MessageBridgeComponent
import com.selviren.mobile.sdk.a.params.WeakDelegate

/**
 * Base component of the SDK with optional controllers.
 */
internal abstract class ComponentBase(
    parentComponent: SdkComponent

) : SdkComponent {

    /**
     * The parent component of the component, held through a [WeakDelegate].
     */
    override var parentComponent: SdkComponent? by WeakDelegate<SdkComponent>(parentComponent)

    /**
     * Subclasses decide which of these exist. A null value makes releaseControllers skip that
     * controller.
     */
    abstract val primaryController: InitScriptComponent?
    abstract val secondaryController: KpWrapperComponent?
    abstract val tertiaryController: MessageBridgeComponent?

    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)
    /**
     * These getters call ComponentAccessor with this on every read. Nothing is cached here, so the
     * result can differ between reads or be null.
     */
    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)
    override val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)
    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)
    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)
    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)
    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)
    /**
     * The assets controller is typed as ComponentBase and is resolved the same way as the managers
     * above.
     */
    override val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)

    /**
     * Fetches the config and then refreshes the assets of the controllers.
     */
    fun releaseControllers() {
        // When configManager resolves to null, nothing is fetched and no controller is refreshed.
        // The controller fetches run only inside the callback passed to the config fetch.
        configManager?.fetch {
            // The order is fixed: secondary, then primary, then tertiary.
            secondaryController?.fetch()
            primaryController?.fetch()
            tertiaryController?.fetch()
        }
    }
}
