/*
 * Records one SQL query as an event. record backdates the start by the given duration and
 * completes the event at once, so the stored duration matches the measured time, then hands the
 * event to the default profiler service.
 */
package com.veldevan.shop.profiler

import com.veldevan.shop.service.ProfilerService

class DatabaseQueryEvent : BaseEvent<EventState>(EventType.DbQuery), DatabaseQueryCount {

    companion object {

        /**
         * Records a finished query that took the given time, or failed with the error.
         */
        @JvmStatic
        fun record(sql: String, durationNanos: Long, error: Throwable?) {
            val profilerService = ProfilerService.Default
            val event = DatabaseQueryEvent()
            event.sql = sql
            event.error = error
            // complete subtracts this overridden startNanos, so a start 5_000_000 ns in the past
            // yields a duration of about 5 ms.
            event.startNanos = System.nanoTime() - durationNanos
            event.complete()
            profilerService.instance.recordEvent(event)
        }

    }


    lateinit var sql: String
        private set


    private var error: Throwable? = null

    override val isFailed: Boolean
        get() = error != null


    override val executeNanos: Long
        get() {
            // Before completion the value is live, measured up to the current time.
            val endNanos = if (isCompleted) this.endNanos else System.nanoTime()
            return endNanos - startNanos
        }

    override var startNanos: Long = 0

    override val count: Int = 0


    /**
     * Counts incrementNexts calls; toString prints it and grouped events sum it.
     */
    var nexts = 0
        private set


    fun incrementNexts() {
        ++nexts
    }


    override fun toString(): String {

        val text = StringBuilder()
        text.append(threadName)
        text.append(": time = " + elapsedText)

        if (nexts > 0) {
            text.append(" ($nexts nexts)")
        }

        text.append(", query = " + sql)

        return text.toString()
    }

}
