package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with 'webView' as type.
 *
 * @property webViewUrl url of the WebView.
 * @property webViewInstanceId instance id of the WebView.
 */
internal data class WebViewPayload internal constructor (private val webViewUrl: String?, private val webViewInstanceId: String?) :
    Payload {

    override val name: String = "webView"

    /**
     * Both keys are always present; a null url or instance id is sent as a null value.
     */
    override fun toMap(): Map<String, String?> {
        return mapOf(
            "webViewUrl" to webViewUrl,
            "webViewInstanceId" to webViewInstanceId
        )
    }

    companion object {}
}
