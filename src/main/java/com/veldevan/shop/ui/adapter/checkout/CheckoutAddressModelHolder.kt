/*
 * Pairs an adapter view type with the order's shipping address, which may be null, for the
 * checkout address row.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.OrderShippingAddress
import com.veldevan.shop.ui.adapter.ModelHolder

class CheckoutAddressModelHolder(
    override val type: Int,
    val shippingAddress: OrderShippingAddress?) : ModelHolder
