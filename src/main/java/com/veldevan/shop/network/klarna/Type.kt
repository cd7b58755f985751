/*
 * Enumerates order line kinds, each carrying a lowercase snake_case string value.
 */
package com.veldevan.shop.network.klarna

enum class Type(val value: String) {
	PHYSICAL("physical"),
	SALES_TAX("sales_tax"),
	SHIPPING_FEE("shipping_fee"),
	GIFT_CARD("gift_card"),
}
