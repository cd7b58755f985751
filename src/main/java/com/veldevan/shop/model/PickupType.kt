/*
 * Lists pickup kinds, each holding a private integer raw value.
 */
package com.veldevan.shop.model

enum class PickupType(private val rawValue: Int) {
    InStore(0),
    Curbside(1);

    companion object
}
