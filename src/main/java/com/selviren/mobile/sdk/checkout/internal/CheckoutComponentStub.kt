/*
 * Supplies an ExtendedComponent that has no parent and no managers, so a checkout view and an
 * event callback can be held without a real component tree. The parent property always reads as
 * null. Every manager getter goes through noValue, which returns null cast to the declared type,
 * so any caller that reads a manager gets null where the type promises a value.
 */
package com.selviren.mobile.sdk.checkout.internal

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.callback.KlarnaEventCallback
import com.selviren.mobile.sdk.api.checkout.KlarnaCheckoutView
import com.selviren.mobile.sdk.component.ExtendedComponent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * Placeholder component that provides no parent and no managers.
 */
internal class CheckoutComponentStub : ExtendedComponent {
    internal var checkoutView: KlarnaCheckoutView? by NullableVar()
    private var callback: KlarnaEventCallback? by NullableVar()
    /**
     * The getter is fixed at null and the setter discards its argument, so assigning a parent has
     * no effect.
     */
    override var parentComponent: SdkComponent?
        get() = null
        set(value) {}
    /**
     * Each manager getter below calls noValue again on every read; none of them caches or builds a
     * manager.
     */
    override val analyticsManager: AnalyticsManager
        get() = noValue()

    override val apiFeaturesManager: ApiFeaturesManager
        get() = noValue()

    override val assetsController: ComponentBase
        get() = noValue()

    override val configManager: ConfigManager
        get() = noValue()

    override val debugManager: DebugManager
        get() = noValue()

    override val experimentsManager: ExperimentsManager
        get() = noValue()

    override val optionsController: OptionsController
        get() = noValue()

    override val permissionsController: PermissionsController
        get() = noValue()

    // Hands back null for the unset managers without a runtime null check.
    @Suppress("UNCHECKED_CAST")
    private fun <T> noValue(): T = null as T
}
