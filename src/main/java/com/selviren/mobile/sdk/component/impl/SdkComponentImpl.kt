/*
 * Provides the standard component, which can be given a parent and resolves each controller and
 * manager by calling ComponentAccessor with itself as the argument. No value is cached: every
 * property read calls the accessor again, so each read returns whatever the accessor gives at that
 * moment. Only parentComponent holds state in this class, through the weak() delegate.
 */
package com.selviren.mobile.sdk.component.impl

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * Default concrete implementation of [SdkComponent]. Each getter resolves its value through [ComponentAccessor].
 */
internal class SdkComponentImpl : SdkComponent {

    // region properties

    override var parentComponent: SdkComponent? by weak()

    /**
     * These getter bodies are the same as the interface defaults, so each property behaves exactly
     * as it would if inherited. Editing one here changes the lookup for this class only, not for
     * other SdkComponent implementations that keep the defaults.
     */
    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)

    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)

    override val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)

    override val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)

    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)

    // endregion

}
