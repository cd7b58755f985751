/*
 * Bundles a list of query events into one DbQueryGroup event whose execution time is the sum of
 * the queries' executeNanos, not the group's own wall-clock span. The state caches that total, its
 * formatted text and the summed nexts. complete and toString recompute these from the list, and
 * once the group is completed executeNanos returns the cached total. count is the list size, which
 * the composite auth event adds into its query count.
 */
package com.veldevan.shop.profiler

class DatabaseQueryGroupedEvent(events: List<DatabaseQueryEvent>) : BaseEvent<DatabaseQueryGroupedEvent.DatabaseQueryGroupedEventState>(
    EventType.DbQueryGroup,
    DatabaseQueryGroupedEvent.DatabaseQueryGroupedEventState()
), DatabaseQueryCount {

    /**
     * Database Query Event States.
     */
    class DatabaseQueryGroupedEventState : EventState() {

        /**
         * Total nanos of all database queries.
         */
        var totalNanos: Long = 0
            private set

        /**
         * The formatted text form of the duration.
         */
        lateinit var executionText: String
            private set


        /**
         * Total number of nexts across all queries.
         */
        var nextCount: Int = 0
            private set

        /**
         * Sums over the list; for example, queries of 2 ms and 3 ms with 1 and 4 nexts give
         * totalNanos of 5 ms and nextCount 5, while an empty list gives zeros.
         */
        fun recordOperations(dbOperations: List<DatabaseQueryEvent>) {

            var totalNanos = 0L
            for (event in dbOperations) {
                totalNanos += event.executeNanos
            }

            this.totalNanos = totalNanos

            executionText = formatDuration(totalNanos)

            var totalNexts = 0
            for (dbQueryEvent in dbOperations) {
                totalNexts += dbQueryEvent.nexts
            }

            nextCount = totalNexts
        }


        // Completion flag, volatile so it is visible across threads.
        @Volatile
        private var completed: Boolean = false

        /**
         * Overridden so that the flag set by BaseEvent.complete is stored in the volatile field.
         */
        override var isCompleted: Boolean
            get() = completed
            set(value) {
                completed = value
            }
    }

    companion object {

    }


    /**
     * The grouped queries, given at construction; count, complete() and toString read them.
     */
    private val events: List<DatabaseQueryEvent> = events

    override val count: Int
        get() = events.size


    private val failed: Boolean = false

    override val isFailed: Boolean
        get() = failed


    override val executeNanos: Long
        get() {
            return if (isCompleted) {
                state.totalNanos
            } else {
                // Until the group completes, this is its running wall-clock time rather than the
                // query sum.
                val endNanos = System.nanoTime()
                endNanos - startNanos
            }
        }


    override fun complete() {

        // Calculate the total time of the whole event.
        state.recordOperations(events)

        // Totals are recorded before this call, so listeners notified inside super.complete read
        // the summed executeNanos rather than a live wall-clock value.
        super.complete()

        state.isCompleted

    }


    override fun toString(): String {

        val text = StringBuilder()

        if (isFailed) {
            text.append("[X] ")
        }

        text.append("($threadName) elapse time = ")
        text.append(elapsedText)

        when {
            events.isNotEmpty() -> {
                state.recordOperations(events)

                text.append(", execution time = ")
                text.append(state.executionText)
                text.append(" (${events.size} ops)")

                if (state.nextCount > 0) {
                    text.append("(${state.nextCount} nexts)")
                }
            }
        }

        return text.toString()
    }

}
