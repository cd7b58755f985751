/*
 * Orders pairs alphabetically by the enum name of their first element, which must be an
 * InstallmentChecker.Vendor.
 */
package com.veldevan.shop.util

class InstallmentCheckerGetDisabledMessageSortedBy1<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as Pair<*, *>).first.let {
        (it as InstallmentChecker.Vendor).name
    }, (b as Pair<*, *>).first.let { (it as InstallmentChecker.Vendor).name })
}
