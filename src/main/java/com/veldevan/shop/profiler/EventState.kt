package com.veldevan.shop.profiler

/**
 * Used as group of event states.
 */
open class EventState {

    /**
     * The name of the thread where the event takes place.
     */
    val threadName: String = Thread.currentThread().name


    /**
     * The start time of the process executed.
     */
    val startNanos: Long = System.nanoTime()


    /**
     * Open so a subclass can back the flag with its own storage, such as a volatile field.
     */
    open var isCompleted = false

    /**
     * The end time of the event.
     */
    var endNanos: Long = 0

    /**
     * The nanoseconds used by this event.
     */
    var durationNanos: Long = 0

    /**
     * String form of [durationNanos]
     */
    val elapsedText: String by lazy { formatDuration(durationNanos) }


    /**
     * Once [complete] happens, it will notify all registered listeners.
     */
    var listeners: MutableList<OnEventCompleteListener>? = null
        /**
         * Only EventState can assign this; outside code can only clear it through
         * clearListeners().
         */
        private set


    fun clearListeners(newListeners: List<OnEventCompleteListener>?) {
        listeners = null
    }

}
