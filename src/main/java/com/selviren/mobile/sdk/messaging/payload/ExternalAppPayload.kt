package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with external application categories.
 *
 * @property url the URL of an external application
 */
internal data class ExternalAppPayload internal constructor(
    private val url: String?
) : Payload {

    override val name: String = "externalApp"

    override fun toMap(): Map<String, String?> {
        // The url is passed as given, with no parsing or checking here.
        return mapOf(
            "url" to url
        )
    }

    companion object {}
}
