/*
 * Lists the filter kinds, each with the stored string that ProductCategoryFilter.hydrate matches
 * against the type column.
 */
package com.veldevan.shop.model

enum class ProductCategoryFilterType(val value: String) {
    BRA_SUPPORT("bra_support"),
    CATEGORY("category"),
    FEATURE("feature"),
    SIZE("size");

    companion object
}
