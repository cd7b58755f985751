/*
 * Best-seller categories; stored and matched by constant name, not rawValue.
 */
package com.veldevan.shop.model

enum class ProductBestSellerCategory(val rawValue: String) {
    All("all"),
    Women("women"),
    Men("men"),
    Accessories("accessories");

    companion object
}
