/*
 * Accepts only OrderShipmentTracking actions and hands them, with the action's own
 * NarvarAuthority, to NarvarOrderShipmentTrackingAPI, which performs the request. Headers add a
 * JSON content type and set logErrorsOnly to false. Action keys extend the base key with the
 * action's extras. The base URL comes from the configured Narvar API path.
 */
package com.veldevan.shop.network.narvarapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.narvarapi.action.OrderShipmentTrackingAction
import com.veldevan.shop.network.narvarapi.api.NarvarOrderShipmentTrackingAPI

class NarvarAuthority : Authority(NarvarAuthority::class.java.simpleName) {
    override fun shouldIgnore(action: AuthAction): Boolean = when (action.type) {
        AuthAction.AuthActionType.OrderShipmentTracking -> true
        else -> false
    }

    override fun performAction(action: AuthAction) {
        when(action.type) {
            AuthAction.AuthActionType.OrderShipmentTracking -> {
                // An action of the tracking type but of another class fails with wrong_type, just
                // as an unsupported type does.
                val narvarAction = action as? OrderShipmentTrackingAction ?: run {
                    return action.failWithError(AppError(action.errorKey, "wrong_type", "Action is not supported: " + action, true))
                }
                // An action that is already concluded is dropped without further calls.
                if (narvarAction.isConcluded) return
                // The API receives the action's authority rather than this instance, so a
                // non-Narvar authority fails with wrong_authority.
                val narvarAuthority = narvarAction.authority as? NarvarAuthority
                    ?: return narvarAction.failWithError(AppError(narvarAction.errorKey, "wrong_authority"))
                NarvarOrderShipmentTrackingAPI.performOrderTrackingUpdate(narvarAction, narvarAuthority)
            }
            else -> action.failWithError(AppError(action.errorKey, "wrong_type", "Action is not supported: " + action, true))
        }
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Content-Type", "application/json")
        request.logErrorsOnly = false
    }

    override fun getActionKey(action: AuthAction): String {
        val orderTrackingAction = action as? OrderShipmentTrackingAction ?: return super.getActionKey(action)
        // The key is the base key + ':' + the extras. Missing extras are keyed as empty, so the
        // action can still fail later with missing_order_number.
        return super.getActionKey(action) + ':' + orderTrackingAction.getActionKeyExtras().orEmpty()
    }

    override fun getBaseUrl(): String? = Config.instance.narvarApiPath

    companion object
}
