/*
 * Routes store inventory actions to StoreInventoryAPI.execute and supplies the URL, retry and key
 * rules that call uses. shouldIgnore reports these actions as ignored while the EIS store
 * inventory flag is off.
 */
package com.veldevan.shop.network.storeinventoryapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.AuthAction.AuthActionType
import com.veldevan.shop.network.Authority
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

/**
 * Authority for handling the store inventory api.
 */
open class StoreInventoryAuthority : Authority("StoreInventoryAuthority") {

    override fun failWithResponse(action: AuthAction, request: HttpRequest, errorKey: String?, allowRetry: Boolean) {
        // A 401 is retried at most once, because isRetried is set before the second processAction
        // call; an action that is queued is failed instead of retried.
        if (request.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && allowRetry && !action.isRetried) {
            if (action.isQueued) {
                action.fail()
            } else {
                action.credentials.reset()
                action.isRetried = true
                processAction(action)
            }
        } else {
            // Any other response code, or a second 401, fails with the given error key or else the
            // authority's default message.
            action.failWithError(AppError(errorKey ?: getErrorMessage(action), "unexpected_response_code", request))
        }
    }

    override fun shouldIgnore(action: AuthAction) = when (action.type) {
        AuthActionType.StoreInventory -> !Config.instance.isEisStoreInventoryEnabled
        else -> false
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthActionType.StoreInventory -> StoreInventoryAPI.execute(action)
            else -> action.failWithError(AppError(action.errorMessage, "wrong_type", "Action is not supported: $action", true))
        }
    }

    /**
     * Left empty, so this authority does nothing when asked to queue an action.
     */
    override fun queueAction(action: AuthAction) {}

    /**
     * Joins the configured base path and pathAndQuery with a slash; a malformed result is logged
     * and returned as null, which execute turns into an invalid_url failure.
     */
    override fun buildApiUrl(pathAndQuery: String): URL? = try {
        URL("${Config.instance.storeInventoryApiPath}/$pathAndQuery")
    } catch (e: MalformedURLException) {
        Logger.e(this, "Failed to create URL", e)
        null
    }

    /**
     * Gives keys like StoreInventory:123, one per SKU uid.
     */
    override fun getActionKey(action: AuthAction): String = when (action.type) {
        AuthActionType.StoreInventory -> "${action.type}:${action.dataObject.uid}"
        else -> super.getActionKey(action)
    }
}
