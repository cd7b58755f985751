/*
 * Two test modes, production and test, each paired with a private digit string.
 */
package com.veldevan.shop.network.awin

enum class AwinTestMode(private val rawValue: String) {
    Prod("0"),
    Test("1");
}
