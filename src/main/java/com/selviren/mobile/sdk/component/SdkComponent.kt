package com.selviren.mobile.sdk.component

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * Gives access to the controllers and managers of the SDK, and to an optional parent component.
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

    /**
     * Permissions controller of the SDK
     */
    val permissionsController: PermissionsController?

    /**
     * Assets controller of the SDK
     */
    val assetsController: ComponentBase?

    /**
     * AnalyticsManager exposes functionality to report analytics
     */
    val analyticsManager: AnalyticsManager?

    val configManager: ConfigManager?

    val debugManager: DebugManager?

    val apiFeaturesManager: ApiFeaturesManager?

    val experimentsManager: ExperimentsManager?
}
