/*
 * Data for one gift card row: the card, its place in a group, whether checkout is active, and the
 * selection listener.
 */
package com.veldevan.shop.ui.adapter

import com.veldevan.shop.model.ProfileGiftCard
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

class GiftCardModelHolder(
        override val type: Int,
        val profileGiftCard: ProfileGiftCard,
        val cardPosition: CheckoutFragmentV2.CardPosition,
        val inCheckoutFlow: Boolean,
        val listener: GiftCardViewHolder.GiftCardSelectedListener
) : BaseUpdatableModelHolder()
