/*
 * Sends the Klarna session token to the server's addklarnabillinginfo endpoint and applies the
 * reply to the current bag. addKlarnaBillingInfo validates the action and builds the URL. When the
 * action has no client token, it obtains one through KlarnaTokenAPI. It then posts the session
 * token, maps the server's error status onto the bag and applies credit card payments from the
 * reply. Each path ends in failWithError, succeed or failWithResponse, or returns once the action
 * is already concluded.
 */
package com.veldevan.shop.network.klarna

import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.JsonUtil
import com.veldevan.shop.model.DataObjectStatus
import com.veldevan.shop.model.ErrorState
import com.veldevan.shop.model.Order
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.CreditCardUtils
import com.veldevan.shop.network.atgapi.ATGAuthority
import com.veldevan.shop.network.atgapi.action.KlarnaPaymentAction
import com.veldevan.shop.network.atgapi.action.KlarnaTokenAction
import com.veldevan.shop.network.atgapi.api.ATGAPI
import com.veldevan.shop.service.DebugService
import java.net.HttpURLConnection
import java.util.Date
import kotlin.jvm.JvmStatic

object KlarnaPaymentAPI {

  /**
   * First we seed the server with the Klarna session data, fetching a client token if none is
   * present. Then we insert any errors into the bag.
   *
   * Concludes the `action`.
   */
  @JvmStatic
  fun addKlarnaBillingInfo(action: AuthAction) {
    // Each precondition failure returns through failWithError with its own reason code, before any
    // network call is made.
    val authority = action.authority as? ATGAuthority ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "wrong_authority"))
    val klarnaAction = action as? KlarnaPaymentAction ?: return action.failWithError(AppError(action.sessionKey, "wrong_type"))

    if (klarnaAction.callingContext.activity == null) {
      return action.failWithError(AppError(klarnaAction.sessionKey, "error.app.klarna", "missing_activity"))
    }
    val locale = authority.buildLocaleQuery(action, null, includeCountry = false, includeSl = true) ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "missing_locale"))
    val url = authority.buildApiUrl("order/addklarnabillinginfo?$locale") ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "invalid_url"))

    // The token request runs inline by calling fetchClientToken directly. Its callback concludes
    // this parent action only when the sub-action reports failure, so a success is read back from
    // the sub-action's token field.
    if (klarnaAction.clientToken == null) {
      KlarnaTokenAction(action.dataObject, action.callingContext, action) { subAction, success, error ->
        if (!success) action.conclude(success, error, null) // handle any errors
      }.also {
        KlarnaTokenAPI.fetchClientToken(it)
        if (action.isConcluded) return // the callback concluded on error
        // A sub-action that does not fail but leaves no token still fails the parent action.
        if (it.token == null) return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "missing_token_in_response"))
        klarnaAction.clientToken = it.token
      }
    }

    // With mock mode on, a fixed literal is sent instead of the client token; otherwise the client
    // token is reused as the session token.
    if (DebugService.isMockEnabled) {
      klarnaAction.sessionToken = "string"
    } else {
      klarnaAction.sessionToken = klarnaAction.clientToken
    }

    val bag = Order(action.dataObject).currentBag
    val klarnaToken = klarnaAction.sessionToken ?: return action.failWithError(AppError(action.sessionKey, "error.app.klarna", "missing_token_in_response"))
    // Taken before the request is sent, and passed to applyCreditCardPayments along with the
    // reply.
    val sessionStart = Date()
    val request = HttpRequest(url).apply {
      setPostParam(klarnaToken, "klarnatoken")
    }
    authority.applyHeaders(request, action, true)
    if (action.isConcluded) return // the callback concluded on error
    request.send()

    if (request.responseCode == HttpURLConnection.HTTP_OK) {
      val json = try {
        JsonUtil.parseJSONObject(request.responseString)
      } catch (jex: Exception) {
        return action.failWithError(AppError(action.sessionKey, "cant_parse_json_response", request))
      }
      // Server-reported errors are written to the bag under the payment key and fail the action,
      // with the message falling back to the session key. Without an error, the bag's klarna
      // errors are cleared by applying an empty list.
      val orderStatus = ATGAPI.parseErrorStatus(json!!)
      if (orderStatus.hasError) {
        val error = AppError(orderStatus.errorMessage
            ?: action.sessionKey, "error.app.klarna", "klarna_add_billing_info_failed", orderStatus.errorCode.rawValue, request)
        bag.applyErrors("error.app.klarna", listOf(ErrorState("payment", error, null)), action.callingContext)
        return action.failWithError(error)
      } else {
        bag.applyErrors("error.app.klarna", emptyList(), action.callingContext)
      }

      // Bag observers are notified only when applyCreditCardPayments returns true; the action
      // succeeds either way.
      if (CreditCardUtils.applyCreditCardPayments(json, bag, sessionStart, action)) {
        DataObjectStatus.notifyStatus(bag, action.callingContext)
      }
      action.succeed()
    } else {
      // Any status other than 200 goes to the authority's generic response failure.
      authority.failWithResponse(action, request, klarnaAction.sessionKey, true)
    }
  }
}
