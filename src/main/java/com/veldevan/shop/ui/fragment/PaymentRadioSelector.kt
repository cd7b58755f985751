/*
 * Binds a payment method row. Its radio is checked only when the adapter's current model equals
 * this model, and the fragment's place-order button is refreshed after each bind so it matches the
 * selection.
 */
package com.veldevan.shop.ui.fragment

import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.adapter.ModelViewHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutPaymentMethodModelHolder
import com.veldevan.shop.ui.adapter.checkout.CheckoutPaymentMethodViewHolder

internal class PaymentRadioSelector(
    private val adapterModel: ModelHolder,
    private val model: CheckoutPaymentMethodModelHolder,
    private val fragment: CheckoutFragmentV2,
) : (ModelViewHolder<*>) -> Unit {

    override fun invoke(holder: ModelViewHolder<*>) {
        val isChecked = adapterModel == model
        (holder as CheckoutPaymentMethodViewHolder).setRadioChecked(isChecked)
        fragment.updatePlaceOrderButton()
    }
}
