/*
 * Holds a week of daily hours starting on Sunday and groups consecutive days that share the same
 * open and close times. The companion array lists the day-name string resources in the same
 * Sunday-first order.
 */
package com.veldevan.shop.model

import com.veldevan.shop.R

class TimetableWeek(sunday: TimetableDay,
                         monday: TimetableDay,
                         tuesday: TimetableDay,
                         wednesday: TimetableDay,
                         thursday: TimetableDay,
                         friday: TimetableDay,
                         saturday: TimetableDay
    ) {
    private val days = listOf<TimetableDay>(sunday, monday, tuesday, wednesday, thursday, friday, saturday)

    /**
     * Each day is compared with the first day of the current group, so Sun 9-5, Mon 9-5, Tue 10-6,
     * Wed 9-5 gives [[Sun, Mon], [Tue], [Wed]]; days with equal hours that are not adjacent are
     * not merged.
     */
    fun groupByHours(): List<List<TimetableDay>> {
        val result = mutableListOf<MutableList<TimetableDay>>()
        var group: MutableList<TimetableDay>? = null

        fun addCurrent() {
            group?.let { result.add(it) }
        }

        fun startNewGroup(day: TimetableDay) {
            addCurrent()
            group = mutableListOf<TimetableDay>()
            group?.add(day)
        }

        days.forEach { day ->
            val currentGroup = group?.let { it } ?: null
            currentGroup?.let {
                if (it[0].openTime == day.openTime && it[0].closeTime == day.closeTime) {
                    it.add(day)
                } else {
                    startNewGroup(day)
                }
            } ?: startNewGroup(day)
        }
        // The last group is only added here, so without this call the final run of days would be
        // lost.
        addCurrent()

        return result
    }

    companion object {
        /**
         * The array is indexed like days, so index i names the day stored at position i.
         */
        val dayNameIds = intArrayOf(R.string.Sunday,
            R.string.Monday,
            R.string.Tuesday,
            R.string.Wednesday,
            R.string.Thursday,
            R.string.Friday,
            R.string.Saturday)
    }

}
