/*
 * Holds the data for one payment-method row in the checkout list. It carries the method type, the
 * order, the card position and the callbacks the row uses.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.Order
import com.veldevan.shop.model.PaymentMethodType
import com.veldevan.shop.ui.adapter.BaseUpdatableModelHolder
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

/**
 * The `var` flags can change in place. By default, a row is disabled, not highlighted, collapsed
 * and has its radio hidden.
 */
class CheckoutPaymentMethodModelHolder(
    override val type: Int,
    var selected: Boolean,
    val paymentMethodType: PaymentMethodType,
    val shoppingBag: Order,
    val cardPosition: CheckoutFragmentV2.CardPosition,
    val radioGroupCallback: (CheckoutPaymentMethodModelHolder) -> Unit,
    val installmentExpansionCallback: ((CheckoutPaymentMethodModelHolder) -> Unit)? = null,
    var installmentExpanded: Boolean = false,
    var enabled: Boolean = false,
    var highlighted: Boolean = false,
    val radioVisible: Boolean = false,
) : BaseUpdatableModelHolder() {
    /**
     * Set by the checkout screen on each radio change; called with the row just selected.
     */
    var onSelected: ((CheckoutPaymentMethodModelHolder) -> Unit)? = null
}
