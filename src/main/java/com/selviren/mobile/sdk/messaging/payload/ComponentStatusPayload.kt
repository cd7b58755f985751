package com.selviren.mobile.sdk.messaging.payload

/**
 * A [ParamsPayload] with 'componentStatus' as type.
 *
 * @param params the payload [Map]
 */
internal class ComponentStatusPayload(params: Map<String, String>) : ParamsPayload(params) {

    /**
     * Only the type is fixed here; every param comes from the constructor map unchanged.
     */
    override val name: String = "componentStatus"
}
