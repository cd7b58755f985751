package com.selviren.mobile.sdk.component

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * Gives access to the controllers and managers of the SDK, and to an optional parent component.
 * Unless a component holds its own, each is looked up through its parent.
 */
internal interface SdkComponent {

    /**
     * The parent component, if any.
     */
    var parentComponent: SdkComponent?

    /**
     * Options controller of the SDK
     */
    val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)

    /**
     * Permissions controller of the SDK
     */
    val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)

    /**
     * Assets controller of the SDK
     */
    val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)

    /**
     * AnalyticsManager exposes functionality to report analytics
     */
    val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)

    val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)

    val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)
}
