/*
 * Tracks one auth action from creation to conclusion. conclude stores the outcome and the error,
 * picks the calling stack frame out of the action's recorded conclude stack, then completes the
 * event so its duration is fixed and listeners are notified. Failure is derived from that stored
 * state, and toString prints the type, the elapsed time and the init and conclude frames.
 */
package com.veldevan.shop.profiler

import com.veldevan.kernel.AppError
import com.veldevan.shop.network.AuthAction

/**
 * Use this to keep track of [com.veldevan.shop.network.AuthAction].
 */
class AuthActionEvent(
    eventType: EventType
) : BaseEvent<AuthActionEvent.AuthActionEventState>(eventType, AuthActionEvent.AuthActionEventState()) {

    private var concluded: Boolean = false


    /**
     * The event is failed when an error was stored, or when a conclude frame was found but
     * conclude was called with false. conclude(false, null, ...) with no frame found counts as not
     * failed.
     */
    override val isFailed: Boolean
        get() {

            if (state.error != null) {
                return true
            }

            if (state.concludeTrace != null && concluded.not()) {
                return true
            }

            return false
        }


    fun conclude(concluded: Boolean, error: AppError?, text: String?) {
        this.concluded = concluded
        state.error = error

        // The caller's frame sits two entries below the "conclude" frame.
        var concludeTrace: StackTraceElement? = null
        val trace = state.authAction.concludeStack
        if (trace != null) {
            val position = trace.indexOfFirst {
                if (it.methodName == "conclude") {
                    return@indexOfFirst true
                }
                false
            }

            // With the trace [a, conclude, b, caller], the index is 1 and frame 3 is taken. With
            // only three entries, 3 exceeds lastIndex 2 and no frame is kept.
            if (position != -1 && position + 2 <= trace.lastIndex) {
                concludeTrace = trace[position + 2]
            }
        }
        state.concludeTrace = concludeTrace

        // This runs last, so listeners notified by complete already see the stored error and
        // frame.
        complete()
    }


    class AuthActionEventState : EventState() {

        lateinit var authAction: AuthAction

        val initTrace: StackTraceElement? = null

        var concludeTrace: StackTraceElement? = null

        var error: AppError? = null

    }


    val authAction: AuthAction
        get() {
            return state.authAction
        }


    val actionState: AuthActionEventState
        get() = state


    override fun toString(): String {

        val text = StringBuilder()

        when {
            isFailed -> {
                text.append("[X] ")
            }
        }

        text.append(authAction.type)
        text.append(": elapse = ")
        text.append(elapsedText)

        val initTrace = state.initTrace
        val initText = formatStackFrame(initTrace)
        if (initText != null) {
            text.append(", init = ")
            text.append(initText)
        }

        val concludeText = formatStackFrame(state.concludeTrace)
        if (concludeText != null) {
            text.append(", conclude = ")
            text.append(concludeText)
        }

        return text.toString()
    }

}
