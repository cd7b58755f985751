/*
 * Model for one checkout shipping-method row: the method, its card position for styling, and the
 * listener notified when the row is chosen.
 */
package com.veldevan.shop.ui.adapter.shippingMethodHolder

import com.veldevan.shop.model.OrderShippingMethod
import com.veldevan.shop.ui.adapter.BaseUpdatableModelHolder
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

class ShippingMethodModelHolder(
    override val type: Int = 0,
    val method: OrderShippingMethod,
    val cardPosition: CheckoutFragmentV2.CardPosition,
    val listener: ShippingMethodViewHolder.OnSelectListener
) : BaseUpdatableModelHolder()
