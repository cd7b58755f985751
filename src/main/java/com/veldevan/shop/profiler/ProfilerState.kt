/*
 * Mutable profiler state; payload and label throw if read before being set.
 */
package com.veldevan.shop.profiler

open class ProfilerState {
    lateinit var payload: Any
    var startTime: Long = 0L
    var elapsedTime: Long = 0L
    lateinit var label: String

    @Volatile
    var finished: Boolean = false
}
