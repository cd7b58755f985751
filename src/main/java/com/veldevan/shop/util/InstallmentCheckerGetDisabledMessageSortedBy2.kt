/*
 * Compares two pairs by the name of their first element's Vendor, so AFTERPAY sorts before KLARNA.
 */
package com.veldevan.shop.util

class InstallmentCheckerGetDisabledMessageSortedBy2<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Pair<*, *>).first.let {
        (it as InstallmentChecker.Vendor).name
    }, (b as Pair<*, *>).first.let { (it as InstallmentChecker.Vendor).name })
}
