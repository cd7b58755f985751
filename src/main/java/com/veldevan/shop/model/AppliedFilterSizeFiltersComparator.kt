/*
 * Sorts AppliedFilter items by timestamp, newest first, with null timestamps last.
 */
package com.veldevan.shop.model

class AppliedFilterSizeFiltersComparator<T> : java.util.Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        return compareValues((o2 as AppliedFilter).timestamp, (o1 as AppliedFilter).timestamp)
    }
}
