package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.ModelHolder

/**
 * A class that wraps a [Order] object for use in a [CheckoutAfterpayBreakdownViewHolder]
 */
class CheckoutAfterpayBreakdownModelHolder(
    override val type: Int,
   val shoppingBag: Order) : ModelHolder
