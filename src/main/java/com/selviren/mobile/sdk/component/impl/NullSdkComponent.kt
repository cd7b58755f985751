/*
 * Supplies a component that has no parent and no controllers or managers, for code that needs an
 * SdkComponent when none is available. Every property is overridden to return null directly, so
 * none of them calls ComponentAccessor the way the interface defaults do. Callers therefore always
 * see null and must handle a missing controller or manager.
 */
package com.selviren.mobile.sdk.component.impl

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.component.ExtendedComponent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * A null object for when a [SdkComponent] is required when there is none available
 */
internal class NullSdkComponent : ExtendedComponent {

    /**
     * Reading always gives null, and the setter throws its argument away, so assigning a parent
     * has no effect and no lookup can go up to a parent from here.
     */
    override var parentComponent: SdkComponent?
        get() = null
        set(_) {}

    override val optionsController: OptionsController?
        get() = null

    override val permissionsController: PermissionsController?
        get() = null

    override val assetsController: ComponentBase?
        get() = null

    override val analyticsManager: AnalyticsManager?
        get() = null

    override val configManager: ConfigManager?
        get() = null

    override val debugManager: DebugManager?
        get() = null

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = null

    override val experimentsManager: ExperimentsManager?
        get() = null

}
