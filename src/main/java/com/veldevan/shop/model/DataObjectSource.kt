/*
 * Names where data objects come from, each mapped to a lowercase string value.
 */
package com.veldevan.shop.model

enum class DataObjectSource(val value: String) {
    Local("local"),
    Static("static");

    companion object {
        /**
         * An exact, case-sensitive scan; null or unmatched input returns null.
         */
        fun fromValue(value: String?): DataObjectSource? {
            for (item in DataObjectSource.values())
                if (item.value == value) return item
            return null
        }
    }
}
