package com.selviren.mobile.sdk.messaging.payload

/**
 * Only action and receiverName must be passed, and the version and endpoint fields default to
 * null. All seven keys are always in the map, named exactly as the properties. A value that isn't
 * given is sent as null.
 */
data class BridgeMessagePayload(
    /**
     * The action of the message.
     */
    private val action: String?,

    /**
     * The name of the receiver of the message.
     */
    private val receiverName: String?,

    /**
     * The version of the bridge.
     */
    private val bridgeVersion: String? = null,

    /**
     * The staging endpoint for analytics.
     */
    private val bridgeEndpointsAnalyticEndpointStaging: String? = null,

    /**
     * The production endpoint for analytics.
     */
    private val bridgeEndpointsAnalyticEndpointProduction: String? = null,

    /**
     * The staging endpoint for device info.
     */
    private val bridgeEndpointsDeviceInfoStaging: String? = null,

    /**
     * The production endpoint for device info.
     */
    private val bridgeEndpointsDeviceInfoProduction: String? = null
) : Payload {

    /**
     * The name of the payload.
     */
    override val name: String = "bridgeMessage"

    /**
     * The payload represented in a map.
     */
    override fun toMap(): Map<String, String?> = hashMapOf(
        "action" to action,
        "receiverName" to receiverName,
        "bridgeVersion" to bridgeVersion,
        "bridgeEndpointsAnalyticEndpointStaging" to bridgeEndpointsAnalyticEndpointStaging,
        "bridgeEndpointsAnalyticEndpointProduction" to bridgeEndpointsAnalyticEndpointProduction,
        "bridgeEndpointsDeviceInfoStaging" to bridgeEndpointsDeviceInfoStaging,
        "bridgeEndpointsDeviceInfoProduction" to bridgeEndpointsDeviceInfoProduction
    )

    companion object
}
