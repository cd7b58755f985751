package com.veldevan.shop.util

import java.lang.reflect.Method

/**
 * Listener that receives the method selected for a debug configuration update.
 */
interface DebugConfigUpdateListener {
    /**
     * Receives the reflected Method chosen for a debug configuration update.
     */
    fun onDebugConfigUpdate(method: Method)
}
