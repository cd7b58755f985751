package com.veldevan.shop.util

enum class CardObfuscationType {
    /**
     * SUFFIX yields only the last four digits.
     */
    CREDIT_CARD, SHORT, SUFFIX
}
