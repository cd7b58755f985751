package com.veldevan.shop.profiler

/**
 * Adds an elapsed-time reading to what EventAction provides.
 */
interface Profiler : EventAction {
    val elapsedTime: Long

    /**
     * Names the profiler to the ProfilerService, e.g. when its owner is done with it.
     */
    val profilerId: String
}
