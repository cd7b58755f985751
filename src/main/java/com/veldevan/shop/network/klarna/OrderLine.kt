/*
 * Holds one Klarna order line: item type, naming, quantity and optional price amounts.
 */
package com.veldevan.shop.network.klarna

data class OrderLine(
	val type: Type?,
	val reference: String? = null,
	val name: String?,
	val imageUrl: String? = null,
	val quantity: Int,
	val unitPrice: Long?,
	val totalAmount: Long?,
)
