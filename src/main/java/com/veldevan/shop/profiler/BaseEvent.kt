package com.veldevan.shop.profiler

import com.veldevan.shop.service.ProfilerService

abstract class BaseEvent<S : EventState>(
    override val eventType: EventType,
    protected val state: S
) : Event {

    /**
     * The cast is unchecked, so use this constructor only when S is EventState itself.
     */
    constructor(eventType: EventType) : this(eventType, EventState() as S)


    /**
     * The duration of an event. Usually it should be recorded in nanos.
     */
    override val executeNanos: Long
        get() = state.durationNanos


    override val isCompleted: Boolean
        get() = state.isCompleted


    /**
     * Runs once: later calls return early. For example, a start of 1,000 ns and an end of 4,500 ns
     * record a duration of 3,500 ns.
     */
    open fun complete() {

        if (state.isCompleted) {
            return
        }

        val nanos = System.nanoTime()
        state.endNanos = nanos

        // Uses the open startNanos, so a subclass override changes the measured duration.
        val duration = state.endNanos - startNanos
        state.durationNanos = duration

        state.isCompleted = true

        // Notify listeners
        state.listeners?.also { listeners ->
            listeners.forEach { it.onEventComplete(this) }

            // Clear listeners since no more callback is needed.
            state.clearListeners(null)
        }

        synchronized(ProfilerService.Default) {
        }

    }



    val elapsedText: String
        get() = state.elapsedText


    val endNanos: Long
        get() = state.endNanos


    /**
     * The name of the thread where the event was created.
     */
    val threadName: String
        get() {
            return state.threadName
        }


    /**
     * Open so a subclass can supply its own start time instead of the state's creation time.
     */
    open val startNanos: Long
        get() {
            return state.startNanos
        }


}
