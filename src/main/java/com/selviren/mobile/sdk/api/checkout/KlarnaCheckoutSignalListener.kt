/*
 * One call per signal; parameters arrive as an org.json JSONObject rather than a map.
 */
package com.selviren.mobile.sdk.api.checkout

import org.json.JSONObject

/**
 * Receives the signals of a checkout view, by name with their parameters.
 */
interface KlarnaCheckoutSignalListener {
    fun onSignal(eventName: String, params: JSONObject)
}
