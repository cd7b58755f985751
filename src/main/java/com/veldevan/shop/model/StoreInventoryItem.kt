/*
 * Declares a single nullable store property for items that can be tied to a store.
 */
package com.veldevan.shop.model

interface StoreInventoryItem {
    val store: Store?
}
