/*
 * Carries one checkout gift card row: its view type, whether it is enabled, the card or null, the
 * order uid and the card's position.
 */
package com.veldevan.shop.ui.adapter.checkout

import com.veldevan.shop.model.OrderGiftCard
import com.veldevan.shop.ui.adapter.ModelHolder
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2

class CheckoutGiftCardsModelHolder(
    override val type: Int,
    val enabled: Boolean,
    val giftCard: OrderGiftCard?,
    val orderUid: String,
    val cardPosition: CheckoutFragmentV2.CardPosition
) : ModelHolder
