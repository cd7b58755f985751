/*
 * Carries one saved card, its position in the card group, whether a selection radio shows, and the
 * click listener PaymentCardViewHolder uses.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.model.ProfileCreditCard
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2.CardPosition

class PaymentCardModelHolder(
    override val type: Int,
    val profileCreditCard: ProfileCreditCard,
    val cardPosition: CardPosition,
    val showRadioSelection: Boolean,
    val listener: PaymentCardViewHolder.CardSelectedListener
) : BaseUpdatableModelHolder()
