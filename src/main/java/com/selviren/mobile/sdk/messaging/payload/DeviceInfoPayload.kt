package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with device categories.
 *
 * @property system the OS of the device
 * @property model the model of the device
 * @property osVersion the OS version of the device
 */
internal data class DeviceInfoPayload internal constructor(
    private val system: String?,
    private val model: String?,
    private val osVersion: String?
) : Payload {
    override val name: String = "device"
    /**
     * All three keys are always emitted, and unknown fields map to null rather than being dropped.
     */
    override fun toMap(): Map<String, String?> {
        return mapOf(
            "system" to system,
            "model" to model,
            "osVersion" to osVersion
        )
    }

    companion object
}
