/*
 * Returns a new Klarna breakdown model holder on every call, built with fixed arguments as a
 * single card.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.ui.adapter.checkout.CheckoutKlarnaBreakdownModelHolder

internal object KlarnaBreakdownModelProvider : () -> CheckoutKlarnaBreakdownModelHolder {
    override fun invoke(): CheckoutKlarnaBreakdownModelHolder =
        CheckoutKlarnaBreakdownModelHolder(6, null, cardPosition = CheckoutFragmentV2.CardPosition.Single)
}
