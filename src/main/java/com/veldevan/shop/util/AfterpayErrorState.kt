/*
 * Error states returned by AfterpayUtil.getErrorState.
 */
package com.veldevan.shop.util

enum class AfterpayErrorState {
    /**
     * Returned when the price is zero or less and below the minimum, not when Afterpay is switched
     * off.
     */
    DISABLED,
    UNDER_MINIMUM,
    OVER_MAXIMUM,
    GIFT_CARD_INCLUDED,
    SHIPPING_OUT_OF_RANGE
}
