/*
 * Holds predicates over query events. One pair splits them by whether they ran on the thread named
 * "main", and another accepts queries whose SQL starts with none of two fixed prefixes.
 */
package com.veldevan.shop.profiler

import java.util.function.Predicate

object DatabaseEventFilter {

    private val mainDatabaseFilter: Predicate<DatabaseQueryEvent> = Predicate(::isMainDatabase)

    private val otherDatabaseFilter: Predicate<DatabaseQueryEvent> = Predicate(::isOtherDatabase)

    @JvmStatic
    fun isMainDatabase(event: DatabaseQueryEvent): Boolean {
        return event.threadName == "main"
    }

    @JvmStatic
    fun isOtherDatabase(event: DatabaseQueryEvent): Boolean {
        return isMainDatabase(event).not()
    }


    private val ignoredQueries = listOf(
        "SELECT value FROM config",
        "SELECT version FROM meta"
    )


    private val ignoredQueryFilter: Predicate<DatabaseQueryEvent> = Predicate {
        isIgnoredQuery(it)
    }


    /**
     * Returns true only when no prefix matches; for example, the SQL "SELECT version FROM meta"
     * gives false.
     */
    private fun isIgnoredQuery(event: DatabaseQueryEvent): Boolean {
        return ignoredQueries
            .none {
                event.sql.startsWith(it)
            }
    }

}
