@file:JvmName("ContentfulRichTextKt")

package com.veldevan.shop.model

import com.veldevan.kernel.Currency
import com.veldevan.shop.ui.view.tile.Interpolator
import com.veldevan.shop.util.CardObfuscationType
import com.veldevan.shop.util.obfuscateCardNumber
import kotlin.contracts.ExperimentalContracts
import kotlin.contracts.contract

internal fun CharSequence.toInterpolatedString(interpolator: Interpolator?): String {
    val string = this.toString()
    // A null interpolator returns the text unchanged, and a null result from resolve becomes an
    // empty string.
    return if (interpolator == null) string else interpolator.resolve(string) ?: ""
}

internal fun ICreditCard.formatCardNumberSuffix(): String? =
    obfuscateCardNumber(this.holderName, CardObfuscationType.SUFFIX)

internal val ICreditCard.formatCardNumberSuffix: String?
    get() = formatCardNumberSuffix()

@JvmName("formatCardNumberSuffixOf")
internal fun formatCardNumberSuffix(card: ICreditCard?): String? = card?.formatCardNumberSuffix()

/**
 * @return the card type key followed by the last four letters or digits of [ICreditCard.holderName],
 * or null when either of them is missing.
 */
internal fun ICreditCard.createCardDescription(): String? {
    // For example, key "visa" and holder name "12-34 5678" give "VISA5678". A name with fewer than
    // four letters or digits is used whole.
    val holderName = this.holderName?.filter { it.isLetterOrDigit() }
    val cardType = this.cardType?.key
    return if (cardType == null || holderName == null) null else
        (cardType + holderName.substring(holderName.length - minOf(holderName.length, 4)))
            .asSequence()
            .filter { it.isLetterOrDigit() }
            .map { it.uppercaseChar() }
            .joinToString("")
}

/**
 * The config flag must be on and the order type must be Default or Mixed.
 */
fun Order.isGiftingEligible() = Config.instance.isCheckoutGiftingEnabled &&
        (orderType == OrderType.Default || orderType == OrderType.Mixed)

fun Order.totalGiftCardAmount(): Currency {
    val amount: (OrderGiftCard) -> Currency? = { card -> card.amount }
    // A new instance: add changes the instance it is called on.
    val total = Currency(0)
    for (card in findGiftCards()) {
        total.add(amount(card))
    }
    return total
}

/**
 * A hyperlink uri in rich text is linkable when it has text.
 */
@OptIn(ExperimentalContracts::class)
internal fun String?.isLinkable(): Boolean {
    contract { returns(true) implies (this@isLinkable != null) }
    return !this.isNullOrBlank()
}
