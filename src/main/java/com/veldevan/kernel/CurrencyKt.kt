/*
 * Top-level Currency helpers: a log tag, formatting with a symbol adjustment, and multiplication
 * by a count.
 */
package com.veldevan.kernel

import com.veldevan.shop.util.isSdkRange31To32
import java.text.NumberFormat

val className: String =  Currency::class.java.simpleName

fun formatCurrency(format : NumberFormat, value: Double) : String {
    var outuput = format.format(value)
    val formatCurrency = format.currency
    // When isSdkRange31To32() is true and the currency symbol contains a non-breaking space, only
    // the part before it stays in the output.
    if (formatCurrency != null && isSdkRange31To32()) {
        val symbol = formatCurrency.symbol
        val split = symbol.split("\u00A0")
        if (split.size > 1) {
            outuput = outuput.replace(symbol, split[0]) //keep only the part of the symbol before the non-breaking space
        }
    }
    return outuput
}

/**
 * Returns a new Currency and leaves the receiver unchanged, unlike multiply.
 */
operator fun Currency.times(nofItems: Int): Currency {
    return Currency(this.minorUnits * nofItems)
}
