/*
 * Sends analytics errors, events and screens to LogService when the config enables it. It records
 * on each AnalyticsEvent, under the "app_log" key, either the reason the event was skipped or, on
 * success, the returned session data as that system's parameters. start, pause and resume set
 * flags that isBlocked checks first on every log call. onDataChanged keeps the entry-point
 * DataObject used for order lookups in logEvent. Each log call builds an ordered map of name,
 * parameters and correlation id, tags it with an event_type, picks an event name and then reads
 * LogService's result.
 */
package com.veldevan.shop.service.analytics

import android.content.Context
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.DataObject
import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderPaymentFlow
import com.veldevan.shop.model.get
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.service.LogService
import java.util.HashMap
import java.util.LinkedHashMap

internal class AppLogAnalyticsSystem: IAnalyticsSystem {

    private class EventType {

    }

    private class LogParameters {

    }


    /**
     * Set once by start and never cleared, so later start calls do nothing.
     */
    private var started = false
    private var paused = false
    /**
     * Stays null until an entry-point data change arrives; logEvent passes it to Order either way.
     */
    private var contextBearer: DataObject? = null

    val isEnabled: Boolean
        get() = Config.instance.isLogServiceAnalyticsEnabled

    /***********************************************************************************************
     * Launch Cycle
     **********************************************************************************************/

    override fun start() {
        if (started) return
        started = true
        if (!isEnabled) return
    }

    override fun pause() {
        paused = true
        if (!isEnabled) return
    }

    override fun resume() {
        paused = false
        if (!isEnabled) return
    }

    override fun initialize(context: Context) {
        // no initialization required
    }

    override fun release() {
        // no deinitialization required
    }

    override fun detach() {
        // no deinitialization required
    }

    override fun onDataChanged(entryPoint: Boolean, contextBearer: DataObject) {
        // Non-entry-point changes are ignored, so the held object is always the latest entry-point
        // one.
        if (entryPoint) this.contextBearer = contextBearer
    }

    /***********************************************************************************************
     * Event Logging
     **********************************************************************************************/

    fun logError(error: AppError, event: AnalyticsEvent) {
        if (isBlocked(event)) return
        if (!Config.instance.isLogServiceErrorsEnabled) {
            event.setStatus("app_log", "disabled")
            return
        }
        // Errors are filtered by error code, while events and screens are filtered by name.
        if (Config.instance.logServiceErrorDenylist.contains(error.errorCode)) {
            event.setStatus("app_log", "error code deny list")
            return
        }
        val eventMap = buildEventMap(event)
        eventMap["event_type"] = "error"

        // The name comes from the base parameters, not from the app_log parameters placed in the
        // map.
        val eventName = event.baseParameters["error_message"] ?: "app_error"

        val sessionID = LogService.getInstance().logEvent(
            eventName = eventName,
            parameters = eventMap,
            priority = Logger.Level.INFO)
        // A null session means LogService did not log; otherwise the status is cleared.
        if (sessionID != null) {
            event.setStatus("app_log", null)
            // From now on, getParameters("app_log") returns this session data instead of falling
            // back to base.
            event.setParameters(sessionID.toStringMap().toMutableMap(), "app_log")
        } else {
            event.setStatus("app_log", "service stopped or paused")
        }
    }

    fun logEvent(event: AnalyticsEvent, route: Route?) {
        if (isBlocked(event)) return
        // The deny list is checked against the base name, while buildEventMap uses the app_log
        // name, which falls back to base.
        if (Config.instance.logServiceEventNameDenylist.contains(event.getName("base"))) {
            event.setStatus("app_log", "event name deny list")
            return
        }

        val eventMap = buildEventMap(event)
        eventMap["event_type"] = "event"

        // Payment details are attached for routed events and for checkout finalize actions
        if (route != null ||
                (eventMap["event_name"] as? String)?.contains(AuthAction.AuthActionType.ShoppingBagCheckoutFinalize.actionName) ?: false ||
                (eventMap["event_name"] as? String)?.contains(AuthAction.AuthActionType.AndroidPayCheckoutSync.actionName) ?: false) {
            val orderKey = route?.getOrder()
            // Uses the order named by the route, or the default order when there is no route or it
            // names none.
            val order = if (orderKey != null) Order(contextBearer).get(orderKey) else Order(contextBearer).defaultOrder()

            val flow = OrderPaymentFlow.DEFAULT
            var paymentsContextBearer = LinkedHashMap<String, String>()

            val mainPaymentType =(order.paymentFlow)
            // The default flow counts only when a credit card exists and gift cards do not cover
            // the whole order.
            when (order.paymentFlow) {
                flow -> {
                    if (order.findCreditCard() != null && !order.isFullyCoveredByGiftCards) {
                        paymentsContextBearer[mainPaymentType.apiName] = "1"
                    }
                }
                else -> {}
            }
            // Any other flow is always counted under its apiName.
            if (mainPaymentType !== flow) {
                paymentsContextBearer[mainPaymentType.apiName] = "1"
            }

            val giftCards = order.findGiftCards()
            if (giftCards.isNotEmpty()) {
                // The count is stored as text, for example "2" for two gift cards.
                paymentsContextBearer["giftCard"] = giftCards.size.toString()
            }
            if (paymentsContextBearer.isNotEmpty()) {
                val parameters = eventMap["payment_method"]
                if (parameters != null) {
                    event.removeParameter(null, "payment_method", "base")
                }
                // Replaces the "parameters" entry with a copy of the app_log parameters plus a
                // nested "payments" map, such as {"giftCard" to "1"}.
                val helpersObject = LinkedHashMap<String, Any>()
                helpersObject.putAll(event.getParameters("app_log"))
                helpersObject["payments"] = paymentsContextBearer
                eventMap["parameters"] = helpersObject
            }
        }

        // These are read after any payment handling. Before a first successful log they are the
        // base parameters.
        val parameters = event.getParameters("app_log")
        val actionType = parameters["network_action_type"]
        // Examples: no action type and no route gives "event"; action type "x" with result "ok"
        // gives "event x ok".
        val eventName = if (actionType == null) {
            val suffix = route?.getAnalyticsSafeUrl()
            if (suffix != null) "event $suffix" else "event"

        } else {
            // A LogEvent action is never sent; only the status records that it was skipped.
            if (actionType == AuthAction.AuthActionType.LogEvent.actionName) {
                event.setStatus("app_log", "ignoring log event action")
                return
            } else {
                val result = parameters["network_action_result"]
                if (result != null) "event $actionType $result" else "event $actionType"
            }
        }

        val sessionID = LogService.getInstance().logEvent(
            eventName = eventName,
            parameters = eventMap,
            priority = Logger.Level.INFO)
        if (sessionID != null) {
            event.setStatus("app_log", null)
            event.setParameters(sessionID.toStringMap().toMutableMap(), "app_log")
        } else {
            event.setStatus("app_log", "service stopped or paused")
        }
    }

    fun logScreen(event: AnalyticsEvent, route: Route?) {
        if (isBlocked(event)) return
        if (Config.instance.logServiceEventNameDenylist.contains(event.getName("base"))) {
            event.setStatus("app_log", "event name deny list")
            return
        }

        val eventMap = buildEventMap(event)
        eventMap["event_type"] = "screen"

        // Gives "screen" plus the route's analytics-safe URL, or just "screen" when there is no
        // route or URL.
        val eventName = route?.getAnalyticsSafeUrl()?.let { "screen $it" } ?: "screen"

        val sessionID = LogService.getInstance().logEvent(
            eventName = eventName,
            parameters = eventMap,
            priority = Logger.Level.INFO)
        if (sessionID != null) {
            event.setStatus("app_log", null)
            event.setParameters(sessionID.toStringMap().toMutableMap(), "app_log")
        } else {
            event.setStatus("app_log", "service stopped or paused")
        }
    }

    /***********************************************************************************************
     * Helpers
     **********************************************************************************************/

    /// Returns true if the request to log for this system should be blocked
    private fun isBlocked(event: AnalyticsEvent): Boolean {
        // Checks run in this order and the first that fails sets the status, so an unstarted
        // system reports "not started" even when it is also paused.
        if (!started) {
            event.setStatus("app_log", "not started")
            return true
        }
        if (paused) {
            event.setStatus("app_log", "paused")
            return true
        }
        if (!isEnabled) {
            event.setStatus("app_log", "disabled")
            return true
        }
        return false
    }

    private fun buildEventMap(event: AnalyticsEvent): HashMap<String, Any> {
        val eventName = event.getName("app_log")
        val parameterMap = event.getParameters("app_log")

        // A LinkedHashMap keeps insertion order: name, parameters, correlation id, then the
        // event_type the callers add.
        val eventMap: HashMap<String, Any> = LinkedHashMap()
        // add the passed name of the event
        eventMap["event_name"] = eventName
        // add the parameters associated with the request
        eventMap["parameters"] = parameterMap
        val correlationId = HttpRequest.getCorrelationId()
        eventMap["x-lll-ecom-correlation-id"] = correlationId

        return eventMap
    }

    companion object {
        /**
         * Java callers read the shared instance through instance() or getInstance().
         */
        @get:JvmName("instance")
        val instance: AppLogAnalyticsSystem = AppLogAnalyticsSystem()

        @JvmStatic
        fun getInstance(): AppLogAnalyticsSystem = instance
    }
}
