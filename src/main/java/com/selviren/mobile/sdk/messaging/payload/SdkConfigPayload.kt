package com.selviren.mobile.sdk.messaging.payload

data class SdkConfigPayload(
    /**
     * The version of the SDK config.
     */
    val version: String?
) : Payload {

    override val name: String = "sdkConfig"

    /**
     * The "version" key is always present, with a null value when the version is null.
     */
    override fun toMap() = hashMapOf(
        "version" to version
    )

    companion object
}
