/*
 * Exposes a profiler's label, elapsed time and payload from a lateinit ProfilerState, which
 * subclasses must assign before any getter is read; profilerId equals the label.
 */
package com.veldevan.shop.profiler

abstract class BaseProfiler : Profiler {

    /**
     * The internal state of a profiler.
     */
    protected lateinit var state: ProfilerState


    val name: String
        get() {
            return state.label
        }


    override val profilerId: String
        get() = name

    override val elapsedTime: Long
        get() = state.elapsedTime

    override val payload: Any
        get() = state.payload

}
