package com.veldevan.shop.profiler

/**
 * executeNanos can differ from elapsed time, because grouping events return a sum of their parts.
 */
interface Event {

    /**
     * The duration of an event. Usually it should be recorded in nanos.
     */
    val executeNanos: Long

    /**
     * Used to indicate whether the event has finished.
     */
    val isCompleted: Boolean

    /**
     * Whether this operation failed.
     */
    val isFailed: Boolean

    /**
     * The event declares its type.
     */
    val eventType: EventType

}
