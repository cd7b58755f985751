/*
 * Pairs each inventory accuracy case with a fixed integer raw value.
 */
package com.veldevan.shop.model

enum class InventoryAccuracy(val rawValue: Int) {
    Reservation(1),
    ShoppingBag(500),
    Default(1_000),
    ;

    companion object
}
