/*
 * Sends batches of log events to the log service proxy as a signed JSON POST. performAction checks
 * the action and its authority, builds the URL from the configured proxy path and serializes every
 * event's payload under logEvents. It then calls addHeaders, which sets the content type and
 * HMAC-signs the request, or fails the action when no key is configured. A 200 response succeeds
 * the action; any other status hands the events to LogService as retained events before the base
 * unexpected-response handling runs.
 */
package com.veldevan.shop.network.logService

import com.google.gson.Gson
import com.veldevan.kernel.AppError
import com.veldevan.kernel.HttpRequest
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.AuthAction
import com.veldevan.shop.network.Authority
import com.veldevan.shop.service.LogService
import com.veldevan.shop.util.HmacSigner
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class LogServiceAuthority : Authority("LogServiceAPIAuthority") {

	companion object {
		/**
		 * Shared by every LogEvent to format its asctime field, in the device's default time zone
		 * with millisecond precision.
		 */
		val logDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).also {
			it.timeZone = TimeZone.getDefault()
		}
	}

	override fun failWithResponse(action: AuthAction, request: HttpRequest, errorMessage: String?, isRetrying: Boolean) {
		// Falls back to the authority's generic message when no error message was passed in.
		action.failWithError(AppError(errorMessage ?: this.getErrorMessage(action), "unexpected_response_code", request))
	}

	override fun isRegionDependent(action: AuthAction?): Boolean = false

	override fun shouldIgnore(action: AuthAction): Boolean {
		return when (action.type) {
			AuthAction.AuthActionType.LogEvent -> true
			else -> false
		}
	}

	override fun getBaseUrl(): String? = Config.instance.logServiceProxyApiPath

	override fun performAction(action: AuthAction) {

		when (action.type) {
			AuthAction.AuthActionType.LogEvent -> {
				if (action !is LogEventAction) {
					action.failWithError(AppError(action.sessionKey, "wrong_type", "LogEventAction type required for $action"))
					return
				}
				val authority = action.authority as? LogServiceAuthority
				if (authority == null) {
					action.failWithError(AppError(action.sessionKey, "wrong_authority"))
					return
				}

				val baseUrlStr = Config.instance.logServiceProxyApiPath
				// A missing proxy path ends the action with a plain fail rather than an error.
				if (baseUrlStr == null) {
					Logger.w("LogServiceAPI", "No API path for log service proxy, skipping logging events")
					action.fail()
					return
				}

				val url = try {
					URL("$baseUrlStr/log")
				} catch (e: MalformedURLException) {
					null
				}

				if (url == null) {
					action.failWithError(AppError(action.sessionKey, "invalid_url", "/log", true))
					return
				}

				val request = HttpRequest(url)
				request.setMethod("POST")
				request.setLoggingEnabled(false)

				val events = action.events

				val eventPayload = events.map { it.toPayload() }

				// An empty batch is reported as an error instead of posting an empty logEvents
				// list.
				if (eventPayload.isEmpty()) {
					action.failWithError(AppError(action.sessionKey, "missing_log_service_event_data", "/log", true))
					return
				}

				val gson = Gson()

				val dataObj = mutableMapOf<String, Any>(
					LogServiceAPI.Field.LOG_EVENT to eventPayload,
				)

				// Produces {"logEvents":[{...},...]}, one object per event.
				val dataStr = gson.toJson(dataObj)

				// The body is set before addHeaders is called, so signing runs with the final body
				// in place.
				request.body = dataStr.toByteArray(Charsets.UTF_8)

				authority.addHeaders(request, action)
				// addHeaders can fail the action, for instance when the HMAC key is missing;
				// nothing is sent then.
				if (action.isConcluded) {
					return
				}

				request.setRetryEnabled(false)

				request.send()

				if (request.responseCode == HttpURLConnection.HTTP_OK) {
					action.succeed()
				} else {
					// On a non-200 status the batch is handed to LogService, so it still holds
					// these events after this action fails.
					LogService.getInstance().setRetainedEvents(action.events)
					authority.handleUnexpectedResponse(action, request)
				}
			}

			else -> {
				action.failWithError(AppError(action.sessionKey, "wrong_type", "Action is not supported: $action", true))
			}
		}
	}

	override fun addHeaders(request: HttpRequest, action: AuthAction) {
		super.addHeaders(request, action)

		request.setHeader("Content-Type", "application/json")

		val hmacKey = Config.instance.logServiceProxyHmacKey
		if (hmacKey == null) {
			action.failWithError(AppError(action.sessionKey, "missing_hmac_key", request))
			return
		}

		HmacSigner.signRequest(action, request, hmacKey, true)
	}

	override fun getActionKey(action: AuthAction): String {
		val eventAction = action as? LogEventAction
		// Only a LogEvent-typed LogEventAction gets the per-instance key; anything else uses the
		// base key.
		if (action.type == AuthAction.AuthActionType.LogEvent && eventAction != null) {
			// Keys log event requests by the action instance rather than by type alone.
			return "${action.type}:${eventAction}"
		}

		return super.getActionKey(action)
	}
}
