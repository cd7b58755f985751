/*
 * Beacon distance bands with integer raw values; Unknown is the fallback.
 */
package com.veldevan.shop.model

enum class BeaconProximity(private val rawValue: Int) {
    Immediate(0),
    Near(1),
    Far(2),
    Unknown(3);

    companion object
}
