/*
 * Callback for card scan results; implementers must accept a null card.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

/**
 * Told the card a scan read, or null when none was read.
 */
internal interface CardScanningObserver {
    fun onCardScanResult(creditCard: KlarnaCreditCard?)
}
