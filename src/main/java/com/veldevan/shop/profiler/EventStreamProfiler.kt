/*
 * Records a list of events and turns their timings into a one-line report. toString marks the line
 * with "[X]" if any event failed, adds the title and the elapsed time from `state`, then builds a
 * fresh Summary over the events for counts, extremes, median, average and database totals. reset
 * rewinds `state` and empties the list so the profiler can be reused.
 */
package com.veldevan.shop.profiler

/**
 * 监控单个事件流组成的过程
 */
open class EventStreamProfiler : BaseProfiler() {

    class EventStreamState : ProfilerState()

    /**
     * Source for both totalDuration and the Summary; reset empties it.
     */
    private val events: MutableList<Event> = mutableListOf()

    fun totalDuration(): Long {
        /**
         * Sums every event, completed or not, so it can exceed Summary.completedTime, which counts
         * completed events only.
         */
        return events.sumOf { it.executeNanos }
    }

    fun reset() {
        // Restarting the clock at the current nanoTime and zeroing elapsed time makes a reused
        // profiler report only new activity.
        state.startTime = System.nanoTime()
        state.elapsedTime = 0
        state.label = "N/A"
        state.finished = false
        events.clear()
    }

    /**
     * What the stream profiles, as its summary line starts.
     */
    open fun title(): String = javaClass.simpleName

    override fun toString(): String {
        val sb = StringBuilder()

        // One failed event marks the whole line, even when every other event succeeded.
        if (events.any { it.isFailed }) {
            sb.append("[X] ")
        }

        sb.append("${title()}: elapsed time = ${formatDuration(state.elapsedTime)}")

        // A new Summary on each call matters because collect adds into its fields; calling collect
        // twice on one instance would double every total.
        val summary = Summary().collect(events)
        // With no completed events, only "no completed events" is printed, so DB totals gathered
        // from incomplete events are left out.
        if (summary.completedCount > 0) {
            sb.append(", completed execution time = ${formatDuration(summary.completedTime)}(${summary.completedCount} events)")
            sb.append(
                ", min = ${formatDuration(summary.minTime)}, max = ${formatDuration(summary.maxTime)}, medium = ${
                    formatDuration(
                        summary.medianTime
                    )
                }, average = ${formatDuration(summary.average)}"
            )

            if (summary.incompleteCount > 0) {
                sb.append(", incomplete count = ${summary.incompleteCount}")
            }

            sb.append(", DB time = ${formatDuration(summary.dbTime)}, DB ops count = ${summary.dbOpsCount}")
        } else {
            sb.append(", no completed events")
        }

        return sb.toString()
    }

    /**
     * Single-use accumulator: collect fills its fields once and returns the same instance.
     */
    class Summary {
        val completedCount: Int get() = completedEvents.size
        val incompleteCount: Int get() = incompleteEvents.size

        var maxTime: Long = 0L
            private set
        var minTime: Long = 0L
            private set
        var medianTime: Long = 0L
            private set
        var completedTime: Long = 0L
            private set
        var average: Long = 0L
            private set
        var dbTime: Long = 0L
            private set
        var dbOpsCount: Int = 0
            private set

        private val completedEvents: MutableList<Event> = mutableListOf()
        private val incompleteEvents: MutableList<Event> = mutableListOf()

        /**
         * Only DB event types add to the totals; composites recurse into their children, and
         * children are counted whether or not they completed.
         */
        private fun accumulate(event: Event, summary: Summary) {
            when (event.eventType) {
                EventType.DbQuery -> {
                    summary.dbTime += event.executeNanos
                    summary.dbOpsCount += 1
                }

                EventType.DbQueryGroup -> {
                    summary.dbTime += event.executeNanos
                    // A group adds its count of operations but only one execution time; a group
                    // with count 5 adds five ops.
                    summary.dbOpsCount += (event as DatabaseQueryGroupedEvent).count
                }

                EventType.AuthActionComposite -> {
                    for (ev in (event as AuthActionCompositeEvent).events) {
                        accumulate(ev, summary)
                    }
                }

                else -> {
                }
            }
        }

        fun collect(eventList: List<Event>): Summary {
            for (event in eventList) {
                if (event.isCompleted) {
                    completedTime += event.executeNanos
                    completedEvents.add(event)
                } else {
                    incompleteEvents.add(event)
                }

                // DB figures are gathered for incomplete events too, not just completed ones.
                accumulate(event, this)
            }

            if (completedEvents.size > 1) {
                // Descending order puts the longest first and the shortest last, which the lines
                // below rely on.
                completedEvents.sortByDescending { it.executeNanos }
            }

            if (completedEvents.isNotEmpty()) {
                maxTime = completedEvents.first().executeNanos
                minTime = completedEvents.last().executeNanos
                // Index size/2 picks one element without averaging: sorted [40, 30, 20, 10] gives
                // index 2, so the median is 20; three events give the middle one.
                medianTime = completedEvents[completedEvents.size / 2].executeNanos
                // Integer division truncates: 10 ns over 3 events averages 3 ns.
                average = completedTime / completedEvents.size
            }

            return this
        }
    }
}
