/*
 * Gets a MarTech subscriber key for SubscriberKey actions. It reads the hashed email from the
 * stored profile and POSTs it as JSON to comms/getsubscriberid, with JSON and x-apikey headers. On
 * a 200 response it stores the subscriberKey from the body as the profile's customer number. A 204
 * counts as success with nothing stored, and other codes go to handleUnexpectedResponse. Every
 * failure path concludes the action, through failWithError or fail, and returns at once.
 */
package com.veldevan.shop.network.marTechAPI

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.ProfileInfo
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

class MarTechAuthority: Authority(MarTechAuthority::class.java.simpleName) {
    override fun shouldIgnore(action: AuthAction): Boolean = when (action.type) {
        AuthAction.AuthActionType.SubscriberKey -> true
        else -> false
    }

    override fun performAction(action: AuthAction) {
        when (action.type) {
            AuthAction.AuthActionType.SubscriberKey -> {
                // The URL and headers come from the action's own authority, which must be a
                // MarTechAuthority, and not from this instance.
                val authority = action.authority as? MarTechAuthority
                    ?: return action.failWithError(AppError(action.errorKey, "wrong_authority"))
                val url = authority.buildApiUrl("comms/getsubscriberid")
                    ?: return action.failWithError(AppError(action.errorKey, "invalid_url", "comms/getsubscriberid", true))
                val pipInfo =  ProfileInfo(action.dataObject)
                // With no stored profile, or no email hash in it, the action fails with no error
                // object attached.
                if (!pipInfo.exists()) return action.fail()
                val pi = ProfileInfo(action.dataObject).singleton()
                val emailHash = pi.emailHash ?: return action.fail()
                val jo = JSONObject()

                jo.run {
                    try {
                        put("sourceSystem", Config.instance.marTechSourceSystem)
                        put("businessUnit", Config.instance.marTechBusinessUnit)
                        put("matchType", "hashedEmailAddress")
                        put("matchId", emailHash)
                    }  catch (e: JSONException) {
                        // ignore O_O
                    }
                }

                val request = HttpRequest(url)
                request.setMethod("POST")
                request.body = jo.toString().toByteArray()
                authority.addHeaders(request, action)
                // addHeaders can already have failed the action when the API key is missing, and
                // this check keeps the request from being sent then.
                if (action.isConcluded) return

                request.send()
                when (request.responseCode) {
                    // A 204 carries no body, so the customer number is left unchanged.
                    HttpURLConnection.HTTP_NO_CONTENT -> { action.succeed(); return }
                    HttpURLConnection.HTTP_OK -> Unit // response is parsed below
                    else -> return authority.handleUnexpectedResponse(action, request)
                }

                // An empty response string is treated the same as a missing one.
                val json= request.responseString?.takeIf { it.isNotEmpty() } ?:
                    return action.failWithError(AppError(action.errorKey, "no_json_in_response", request))
                val response = JsonUtil.parseJSONObject(json) ?:
                    return action.failWithError(AppError(action.errorKey, "cant_parse_json_response", request))
                pi.updateCustomerNumber(JsonUtil.getString(response, "subscriberKey"), action.callingContext)

                return action.succeed()
            }

            else -> action.failWithError(AppError(action.errorKey, "wrong_type", "Action is not supported: " + action, true))
        }
    }

    override fun addHeaders(request: HttpRequest, action: AuthAction) {
        super.addHeaders(request, action)
        request.setHeader("Content-Type", "application/json")
        // The Elvis return inside the argument leaves addHeaders before setHeader runs, so the
        // action is failed and the header stays unset.
        request.setHeader(
            "x-apikey",
            Config.instance.marTechApiKey
                ?: return action.failWithError(AppError(action.errorKey, "missing_api_key", request))
        )
    }

    override fun getBaseUrl(): String? = Config.instance.marTechApiPath
}
