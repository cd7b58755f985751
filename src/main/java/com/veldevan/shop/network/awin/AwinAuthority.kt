/*
 * Handles Awin conversion actions for the shared Authority base: it builds error results, reports
 * through shouldIgnore which action types it singles out, adds a JSON:API Accept header and takes
 * its base URL from Config. For a conversion action, performAction checks three things in order:
 * the authority is an AwinAuthority, the action is an AwinConversionAction, and a device id is
 * stored. The first check that does not hold fails the action with an AppError, and any other
 * action type fails as unsupported.
 */
package com.veldevan.shop.network.awin

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Prefs
import com.veldevan.shop.model.addToList
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority

class AwinAuthority: Authority("AwinAuthority") {

    /**
     * The message is the endpoint when one is given, otherwise getErrorMessage(action); the code
     * is always unexpected_response_code, and the request is attached to the error.
     */
    override fun failWithResponse(action: AuthAction, request: HttpRequest, endpoint: String?, retry: Boolean) {
        action.failWithError(AppError(endpoint ?: getErrorMessage(action), "unexpected_response_code", request))
    }

    override fun shouldIgnore(action: AuthAction): Boolean {
        // Returns true for AwinConversion only; every other action type gets false.
        return when (action.type) {
            AuthAction.AuthActionType.AwinConversion -> true
            else -> false
        }
    }

    override fun performAction(action: AuthAction) {
        // Only the AwinConversion type is handled here; any other type fails as unsupported in the
        // else branch.
        when (action.type) {
            AuthAction.AuthActionType.AwinConversion -> {
                //only accept Awin requests
                if (action.authority !is AwinAuthority) {
                    // A conversion action that belongs to another authority fails here, before its
                    // class or the device id is checked.
                    return action.failWithError(AppError(action.sessionKey, "error.app.awin", "wrong_authority"))
                }

                //only accept AwinConversionAction type
                if (action !is AwinConversionAction) {
                    return action.failWithError(AppError(action.sessionKey, "wrong_type", "AwinConversionAction type required for $action", true))
                }

                // The device id is read from the Prefs singleton; a null id fails the action with
                // missing_device_id instead of throwing.
                val deviceId = Prefs.getInstance().deviceId
                if (deviceId == null) {
                    return action.failWithError(AppError(action.sessionKey, "error.app.awin", "missing_device_id"))
                }

                val codes = AwinCommissionGroupCode.values()
                if (codes.isNotEmpty()) {
                    // fails for any commission group code
                    throw NullPointerException()
                }
                hashMapOf(
                    "merchant" to null,
                    "tt" to null,
                    "tv" to null,
                    "type" to null,
                    "ch" to null,
                    "amount" to null,
                    "ref" to null,
                    "parts" to "",
                    "cr" to null,
                    "testmode" to null,
                    "cks" to null
                )
                val parts: MutableList<String?>? = null
                parts!!.addToList(deviceId)
                parts.addToList(null)
                throw NullPointerException()
            }
            else -> return action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))
        }
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        // The base headers are added first, then Accept is set to the JSON:API media type.
        super.addHeaders(request, action)
        request.setHeader("Accept", "application/vnd.api+json")
    }

    override fun getBaseUrl(): String? {
        // Comes from the shared Config singleton and may be null, as the return type allows.
        return Config.instance.awinApiPath
    }
}
