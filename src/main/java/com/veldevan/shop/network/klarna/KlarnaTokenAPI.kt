/*
 * Requests a Klarna client token from the configured proxy and stores it on the KlarnaTokenAction.
 * KlarnaPaymentAPI calls fetchClientToken when its action has no client token yet. The request
 * body is a KlarnaPayload of the current bag built without shipping, serialized with Gson.
 */
package com.veldevan.shop.network.klarna

import com.google.gson.Gson
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.kernel.Logger
import com.veldevan.shop.Controller
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.action.KlarnaTokenAction
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import kotlin.jvm.JvmStatic

object KlarnaTokenAPI {

  @JvmStatic
  fun fetchClientToken(action: AuthAction) {
    val authority = action.authority as? ATGAuthority ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "wrong_authority"))
    val klarnaTokenAction = action as? KlarnaTokenAction ?: return action.failWithError(AppError(action.sessionKey, "wrong_type"))
    val klarnaProxyUrl = Config.getInstance().klarnaProxyApiPath
    // A slash is added only when missing, so a proxy path of proxy or proxy/ both become
    // proxy/token. A malformed result is logged and fails the action.
    val targetUrl = try {
      URL(StringBuilder(klarnaProxyUrl).also {
        if (klarnaProxyUrl.endsWith("/").not()) {
          it.append("/")
        }
      }.append("token").toString())
    } catch (e: MalformedURLException) {
      Logger.e(authority, "", e)
      null
    } ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "invalid_url", "token", true))

    val bag = Order(action.dataObject).currentBag
    val payload = KlarnaPayload(includeShipping = false, order = bag)
        .let { pl -> Gson().toJson(pl.toMap()) }
    // Headers are applied while the request is built and may conclude the action, which the check
    // before sending catches.
    val request = HttpRequest(targetUrl).apply {
      setMethod("POST")
      authority.applyKlarnaHeaders(this, action)
      body = payload.toByteArray()
    }
    if (action.isConcluded) return // the callback concluded on error
    request.send()
    when {
      // On 200, a parse failure, a null parse result or a missing client_token each fails the
      // action. The action succeeds only after the token is stored.
      request.responseCode == HttpURLConnection.HTTP_OK -> {
        try {
          JsonUtil.parseJSONObject(request.responseString)
        } catch (jex: Exception) {
          return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "cant_parse_json_response", request))
        }?.let { json ->
          JsonUtil.getString(json, "client_token")?.also { token ->
            klarnaTokenAction.token = token
          }
        } ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "missing_token_in_response", request))
        action.succeed()
      }
      // The range is inclusive, so a 500 gets the localized unable message here, while 501 and
      // above go to failWithResponse.
      request.responseCode in 400..500 -> {
        val errorMessage = Controller.getInstance().applicationContext.getString(R.string.klarna_unable_error)
        action.failWithError(AppError(errorMessage, "error.app.klarna", "klarna_bad_request", request))
      }
      else -> authority.failWithResponse(action, request, action.sessionKey, true)
    }
  }
}
