/*
 * Gives a gift card's amount, or Currency.zero when the amount is null.
 */
package com.veldevan.shop.model

import com.veldevan.kernel.Currency

fun getGiftCardCurrency(
    giftCard: OrderGiftCard
) = giftCard.amount ?: Currency.zero
