/*
 * Listener for a view's named events, whose parameter values may be null, and for its SDK errors.
 */
package com.selviren.mobile.sdk.api.callback

import android.view.View
import com.selviren.mobile.sdk.KlarnaMobileSDKError

/**
 * Receives the events and errors of a view of the SDK.
 */
interface KlarnaEventCallback {
    fun onEvent(view: View, eventName: String, params: Map<String, Any?>)

    fun onError(view: View, error: KlarnaMobileSDKError)
}
