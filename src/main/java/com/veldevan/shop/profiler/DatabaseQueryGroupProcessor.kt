/*
 * Declares an event processor whose only field is a query-event predicate set to null.
 */
package com.veldevan.shop.profiler

import java.util.function.Predicate

class DatabaseQueryGroupProcessor : EventProcessor {

    private val filter: Predicate<DatabaseQueryEvent>? = null

}
