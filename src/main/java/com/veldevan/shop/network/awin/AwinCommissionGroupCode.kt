/*
 * Three commission group codes, each paired with a private uppercase string.
 */
package com.veldevan.shop.network.awin

enum class AwinCommissionGroupCode(private val rawValue: String) {
    Giftcard("GIFTCARD"),
    Vouchercode("VOUCHERCODE"),
    Default("DEFAULT")
    ;
}
