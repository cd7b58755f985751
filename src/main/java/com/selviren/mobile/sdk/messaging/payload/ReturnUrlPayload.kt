/*
 * Wraps a return URL; toMap keeps the url key even when null.
 */
package com.selviren.mobile.sdk.messaging.payload

data class ReturnUrlPayload(
    val url: String?
) : Payload {

    override val name: String = "returnUrl"

    override fun toMap() = hashMapOf("url" to url)

    companion object
}
