package com.veldevan.shop.profiler

/**
 * Adds an elapsed-time reading to what EventAction provides.
 */
interface Profiler : EventAction {
    val elapsedTime: Long
}
