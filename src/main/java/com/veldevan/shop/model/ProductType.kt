/*
 * Enumerates product types, each paired with its stored string value.
 */
package com.veldevan.shop.model

enum class ProductType(val value: String) {
    NORMAL("normal"),
    GIFT_CARD("gift_card"),
    /**
     * The stored value has no underscore, unlike the constant's name.
     */
    SELF_CARE("selfcare");

    companion object
}
