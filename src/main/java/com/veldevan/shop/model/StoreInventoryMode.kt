/*
 * Lists inventory modes, each paired with the raw string that value returns and that fromValue
 * matches against.
 */
package com.veldevan.shop.model

enum class StoreInventoryMode(private val optRawValue: String) {
    InMyStore("in_my_store"),
    BeyondMyFourWalls("beyond_my_four_walls"),
    InMyStoreOrBeyond("in_my_store_or_beyond"),
    AllItems("all_items"),
    BopisStore("bopis_store"),
    SameDayDelivery("same_day_delivery");

    val value: String
        get() {
            return optRawValue
        }

    companion object {
        /**
         * Returns null for null or unmatched input, and also for the raw values of the other four
         * modes. For example, fromValue("in_my_store") gives null while fromValue("all_items")
         * gives AllItems.
         */
        fun fromValue(s: String?): StoreInventoryMode? {
            if (s == null) {
                return null
            }
            // Only these modes can be resolved from a raw value
            val values: Array<StoreInventoryMode> = arrayOf(AllItems, BopisStore)
            for (n in values) {
                if (n.value == s) {
                    return n
                }
            }
            return null
        }
    }
}
