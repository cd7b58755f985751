/*
 * Read-only sku and product id of one wishlist entry.
 */
package com.veldevan.shop.model

interface IWishlistItem {
    val sku: String?
    val productId: String?
}
