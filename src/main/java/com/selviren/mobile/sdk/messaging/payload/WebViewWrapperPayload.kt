package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with 'webViewWrapper' as type.
 *
 * @property wrapperInstanceId current WebView Wrapper instance id.
 */
internal class WebViewWrapperPayload internal constructor(private val wrapperInstanceId: String?) :
    Payload {

    override val name: String = "webViewWrapper"

    override fun toMap(): Map<String, String?> {
        // The key is "instanceId", not the property name; a null id stays a null value.
        return mapOf(
            "instanceId" to wrapperInstanceId
        )
    }

    companion object {}
}
