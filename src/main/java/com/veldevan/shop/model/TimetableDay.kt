/*
 * Holds one day's opening and closing times, using "?" when either is null.
 */
package com.veldevan.shop.model

class TimetableDay(
    openTime: String?,
    closeTime: String?
) {

    val openTime = openTime ?: "?"
    val closeTime = closeTime ?: "?"
}
