package com.veldevan.shop.profiler

/**
 * An event that carries a payload.
 */
interface EventAction {
    /**
     * Implementers declaring this lateinit throw if it is read before assignment.
     */
    val payload: Any
}
