/*
 * Handles static database updates, login and logout for the mobile API. It never queues actions,
 * and it retries once after a 401. DbUpdate actions must be StaticDBUpdateAction instances and are
 * passed to StaticDBUpdateAPI. Login succeeds at once, and Logout goes to finishLogout. URLs are
 * built from the configured mobile API path, and DbUpdate action keys add the database name and
 * version.
 */
package com.veldevan.shop.network.mobileapi

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.network.mobileapi.action.StaticDBUpdateAction
import com.veldevan.shop.network.mobileapi.api.StaticDBUpdateAPI
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL

open class MobileAPIAuthority : Authority("MobileAPIAuthority") {
    protected override fun isRegionDependent(action: AuthAction?) = false

    override fun failWithResponse(action: AuthAction, request: HttpRequest, errorKey: String?, canRecover: Boolean) {
        // 401 means the credentials are invalid: reset them and retry once
        if (request.responseCode == HttpURLConnection.HTTP_UNAUTHORIZED && canRecover && !action.isRetriedOnce) {
            // A queued action is failed with no retry and no error object.
            if (action.isQueued) {
                action.fail()
                return
            }
            // isRetriedOnce is set before processAction runs again, so a second 401 falls through
            // to the error below instead of looping.
            action.credentials.reset()
            action.isRetriedOnce = true
            processAction(action)
            return
        }
        action.failWithError(AppError(errorKey ?: action.errorKey, "unexpected_response_code", request))
    }

    override fun shouldIgnore(action: AuthAction) = when (action.type) {
        AuthAction.AuthActionType.DbUpdate -> true
        else -> false
    }

    override fun queueAction(action: AuthAction) {
        // No queueing
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthAction.AuthActionType.DbUpdate -> if (action is StaticDBUpdateAction) {
                StaticDBUpdateAPI.update(action)
            } else {
                action.failWithError(AppError(action.errorKey, "wrong_type", "StaticDBUpdateAction type required for " + action.toString()))
            }
            AuthAction.AuthActionType.Login -> action.succeed()
            AuthAction.AuthActionType.Logout -> finishLogout(action)
            else -> action.failWithError(AppError(action.errorKey, "wrong_type", "Action is not supported: " + action.toString(), true))
        }
    }

    override fun buildApiUrl(subPath: String) = try {
        // A slash is always inserted, so subPath "x" is appended as "/x". A malformed result is
        // logged and gives null, which callers must handle.
        URL(Config.instance.mobileAPIPath + "/" + subPath)
    } catch (e: MalformedURLException) {
        Logger.e(this, Logger.currentMethodName(), e)
        null
    }

    override fun getActionKey(action: AuthAction) = when {
        // For example, dbInfo.name "stores" and version 3 give "<type>:stores:3", so updates to
        // different databases or versions get distinct keys.
        action.type == AuthAction.AuthActionType.DbUpdate && action is StaticDBUpdateAction -> "${action.type}:${action.dbInfo.name}:${action.version}"
        else -> super.getActionKey(action)
    }

    /**
     * Subdomains used by mobile API services.
     */
    enum class Subdomain(val subdomainName: String) {
        configuration("configuration"),
        mobileApi("mobile-api");
    }
}
