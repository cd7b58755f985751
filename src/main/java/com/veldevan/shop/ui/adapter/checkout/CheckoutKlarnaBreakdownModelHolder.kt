/*
 * Holds the order, loading state and card position for the Klarna breakdown row; order and state
 * are volatile, and state starts as Loading.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

class CheckoutKlarnaBreakdownModelHolder(
    override val type: Int,
    @Volatile var order: Order? = null,
    @Volatile var state: KlarnaState = KlarnaState.Loading,
    var cardPosition: CheckoutFragmentV2.CardPosition
) : ModelHolder
