package com.veldevan.shop.profiler

/**
 * Indicates it holds database queries.
 */
interface DatabaseQueryCount {
    /**
     * Number of queries an event stands for; the composite toString sums it across db events.
     */
    val count: Int
}
