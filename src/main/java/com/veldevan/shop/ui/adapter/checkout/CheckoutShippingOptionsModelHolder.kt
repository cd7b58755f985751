/*
 * Row model for a checkout shipping option: its view type, an enabled flag, an optional shipping
 * method and the order.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.ui.adapter.ModelHolder

internal class CheckoutShippingOptionsModelHolder(override val type: Int, val isEnabled: Boolean, val shippingMethod: OrderShippingMethod?, val shoppingBag: Order) : ModelHolder
