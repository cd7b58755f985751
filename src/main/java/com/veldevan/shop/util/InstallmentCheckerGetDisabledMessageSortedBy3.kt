/*
 * Sorts pairs keyed by InstallmentChecker.Vendor by the vendor's name; any other key fails the
 * casts.
 */
package com.veldevan.shop.util

class InstallmentCheckerGetDisabledMessageSortedBy3<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Pair<*, *>).first.let {
        (it as InstallmentChecker.Vendor).name
    }, (b as Pair<*, *>).first.let { (it as InstallmentChecker.Vendor).name })
}
