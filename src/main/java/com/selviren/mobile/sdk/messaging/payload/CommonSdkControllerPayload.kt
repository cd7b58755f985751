package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.a.SdkType

/**
 * integration is sent by its name, or null when no SdkType is given. The instanceId key is always
 * present.
 */
data class CommonSdkControllerPayload(
    private val instanceId: String?,
    private val integration: SdkType?
) : Payload {

    /**
     * The name of the payload.
     */
    override val name: String = "commonSdkController"

    /**
     * The payload represented in a map.
     */
    override fun toMap(): Map<String, String?> =
        hashMapOf("instanceId" to instanceId, "integration" to integration?.getMachineName())

    companion object
}
