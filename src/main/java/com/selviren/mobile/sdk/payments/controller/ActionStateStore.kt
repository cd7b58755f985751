/*
 * Tracks the current ActionState of every PaymentStep and reports when a step is requested again
 * while its earlier request is still pending. All steps start as IDLE in a map that updateState
 * reads and writes under a lock on that map. Each transition is checked against the step's
 * previous state before it is stored. The component accessors do not hold their managers; they
 * resolve them through ComponentAccessor each time they are read.
 */
package com.selviren.mobile.sdk.payments.controller

import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.messaging.payload.PaymentActionPayload
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.lifecycle.PaymentStep
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager

/**
 * Stores the state of each payment action.
 */
internal class ActionStateStore(parentComponent: SdkComponent?) : SdkComponent {

    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * This accessor and the ones below are computed getters, so each read asks ComponentAccessor
     * again rather than caching a reference.
     */
    override val analyticsManager: AnalyticsManager? get() = ComponentAccessor.getAnalyticsManager(this)

    override val debugManager: DebugManager? get() = ComponentAccessor.getDebugManager(this)

    override val assetsController: ComponentBase? get() = ComponentAccessor.getAssetsController(this)

    override val configManager: ConfigManager? get() = ComponentAccessor.getConfigManager(this)

    override val experimentsManager: ExperimentsManager? get() = ComponentAccessor.getExperimentsManager(this)

    override val optionsController: OptionsController? get() = ComponentAccessor.getOptionsController(this)

    override val permissionsController: PermissionsController? get() = ComponentAccessor.getPermissionsController(this)

    override val apiFeaturesManager: ApiFeaturesManager? get() = ComponentAccessor.getApiFeaturesManager(this)

    /**
     * Every PaymentStep value gets an entry set to IDLE at construction, so each step has a
     * previous state to compare against from the first update.
     */
    private val states: MutableMap<PaymentStep, ActionState> = mutableMapOf(*PaymentStep.values().map { Pair(first = it, second = ActionState.IDLE) }.toTypedArray())

    /**
     * Updates the state of the given action; a repeated request while the action is pending is reported.
     */
    fun updateState(action: PaymentStep, newState: ActionState) {
        // The lock makes the read of the previous state, the pending check and the write one step,
        // so two threads marking the same step PENDING cannot both see the old state.
        synchronized(states) {
            // An exception thrown while logging is swallowed here, and the write below is then
            // skipped, so the step keeps its previous state.
            runCatching {
                val previousState = states[action] ?: return
                // A new request while the previous one is still pending is logged as an event.
                if (previousState == ActionState.PENDING && newState == ActionState.PENDING) {
                    val className = KlarnaPaymentView::class.java.simpleName
                    val message = "Klarna's ${ComponentAccessor.toActionName(action.name)}() method was called multiple times " + "while its result is pending."
                    // For example, load set to PENDING from IDLE logs nothing; a second PENDING
                    // for load before any other state logs PAYMENT_ACTION_REQUEST_PENDING with the
                    // step as payload, and the state stays PENDING.
                    ComponentAccessor.logEvent(this, ComponentAccessor.eventBuilder(this, AnalyticsEvents.Event.PAYMENT_ACTION_REQUEST_PENDING).addPayload(PaymentActionPayload.create(action)))
                }
                states[action] = newState
            }
        }
    }
}
