package com.selviren.mobile

/**
 * Debug settings of the SDK for one root component. Nothing is switched on unless the host asks
 * for it.
 */
class DebugManager {

    /**
     * Whether the host has turned on the SDK's debug features.
     */
    var isEnabled: Boolean = false
}
