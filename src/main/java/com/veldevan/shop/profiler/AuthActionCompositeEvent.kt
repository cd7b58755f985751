/*
 * Wraps one auth action event together with the child events recorded around it, and renders them
 * as a single summary line. Failure comes from the auth event. Execution time is the sum of the
 * children, and toString splits that time into database and HTTP shares. The events list, the
 * payload and the state's authEvent are lateinit, so they must be assigned before executeNanos,
 * isFailed or toString is read.
 */
package com.veldevan.shop.profiler

class AuthActionCompositeEvent(
    eventType: EventType
) : BaseEvent<AuthActionCompositeEvent.AuthActionCompositeEventState>(
    eventType,
    AuthActionCompositeEvent.AuthActionCompositeEventState()
), EventProcessor, EventAction {

    lateinit var events: List<Event>

    override lateinit var payload: Any

    val authEvent: AuthActionEvent
        get() = state.authEvent

    override val isFailed: Boolean
        get() = authEvent.isFailed

    /**
     * This sums the child execution times only; the composite's own wall-clock span is shown
     * separately as elapsedText.
     */
    override val executeNanos: Long
        get() = events
            .map { it.executeNanos }
            .sum()

    class AuthActionCompositeEventState : EventState() {

        lateinit var authEvent: AuthActionEvent

        var concludeTrace: StackTraceElement? = null

    }


    override fun toString(): String {

        val text = StringBuilder()

        // A failed auth event gives "[X] ". Otherwise any failed child gives "[!] ", and with
        // neither case no marker is added.
        when {
            isFailed -> {
                text.append("[X] ")
            }
            events.any { it.isFailed } -> {
                text.append("[!] ")
            }
        }

        text.append(authEvent.authAction.type)
        text.append(": elapse = ")
        text.append(elapsedText)
        text.append(", execute = ")
        text.append(formatDuration(executeNanos))

        val dbEvents = events
            .filter { it.eventType == EventType.DbQuery || it.eventType == EventType.DbQueryGroup }

        val dbDuration = dbEvents.map { it.executeNanos }.sum()
        if (dbDuration > 0) {
            text.append(", db = ")
            text.append(formatDuration(dbDuration))

            // Every DbQuery or DbQueryGroup child must implement DatabaseQueryCount, or this cast
            // throws ClassCastException. For example, children of 2 ms and 3 ms print db = 5 ms
            // followed by their summed counts.
            val dbQueryCount = dbEvents.map { (it as DatabaseQueryCount).count }.sum()
            text.append("($dbQueryCount)")
        }

        val httpEvents = events
            .filter { it.eventType == EventType.Http }

        val httpDurationNanos = httpEvents.map { it.executeNanos }.sum()
        if (httpDurationNanos > 0) {
            text.append(", http = ")
            text.append(formatDuration(httpDurationNanos))
            text.append("(${httpEvents.size})")
        }

        val initTrace = state.concludeTrace
        val initText = formatStackFrame(initTrace)
        if (initText != null) {
            text.append(", init = ")
            text.append(initText)
        }

        val concludeTrace = authEvent.actionState.concludeTrace
        if (concludeTrace != null) {
            val concludeText = formatStackFrame(concludeTrace)
            if (concludeText != null) {
                text.append(", conclude = ")
                text.append(concludeText)
            }
        }

        return text.toString()
    }


}
