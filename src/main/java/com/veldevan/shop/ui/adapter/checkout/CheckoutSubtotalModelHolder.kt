/*
 * Pairs a view type with the order for the checkout subtotal row.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.ModelHolder

class CheckoutSubtotalModelHolder(override val type: Int, val shoppingBag: Order) : ModelHolder
