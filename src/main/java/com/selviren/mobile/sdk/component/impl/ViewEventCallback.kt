package com.selviren.mobile.sdk.component.impl

import android.view.View
import android.webkit.WebView

import com.selviren.mobile.sdk.KlarnaMobileSDKError
import com.selviren.mobile.sdk.api.callback.KlarnaEventCallback

/**
 * A [KlarnaEventCallback] that does nothing with the errors and events it receives.
 */
internal class ViewEventCallback : KlarnaEventCallback {

    /**
     * Errors and events are both ignored, so nothing is reported or rethrown through this
     * callback.
     */
    override fun onError(view: View, error: KlarnaMobileSDKError) {
        val webView = view as? WebView
    }

    override fun onEvent(view: View, eventName: String, params: Map<String, Any?>) {

    }
}
