/*
 * Maps order types to raw values and to short legacy codes, in both directions.
 */
package com.veldevan.shop.model

enum class OrderType(val rawValue: String) {
    Bopis("bopis"),
    Mixed("mixed"),
    Default("default"),
    MPos("mpos");

    companion object {
        @JvmStatic
        fun fromString(legacy: String?): OrderType {
            // Null and unknown codes fall back to Default, so MPos is never returned here.
            return when (legacy ?: "") {
                "PIS" -> Bopis
                "MIXED" -> Mixed
                else -> Default
            }
        }

        fun fromRawValue(value: String?): OrderType? {
            // Exact, case-sensitive match; null or no match gives null.
            return values().firstOrNull { it.rawValue == value }
        }
    }

    fun getLegacyValue(): String? {
        return when (this) {
            Bopis -> "PIS"
            Mixed -> "MIXED"
            Default -> null
            MPos -> null
        }
    }

}
