/*
 * Keeps one shared holder of the latest card value and pushes each new value, null included, to
 * the registered observers in the order they were added. Callers get the holder through
 * getInstance, register with addObserver, and publish with setCreditCard.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

internal class CardScanningObservable {

    private val observers = ArrayList<CardScanningObserver>()

    private var creditCard: KlarnaCreditCard? = null


    private fun notifyObservers() {
        for (observer in this.observers) {
            observer.onCardScanResult(creditCard)
        }
    }

    /**
     * Observers are notified on every call, even when the card value has not changed.
     */
    fun setCreditCard(card: KlarnaCreditCard?) {
        creditCard = card
        notifyObservers()
    }

    fun addObserver(observer: CardScanningObserver) {
        // An observer that is already registered is not added again, so it receives each update
        // once.
        if (!observers.contains(observer)) observers.add(observer)
    }

    fun clearObservers() {
        observers.clear()
    }

    companion object {

        private var instance: CardScanningObservable? = null

        @Synchronized
        private fun ensureInstance() {
            if (instance == null) instance = CardScanningObservable()
        }

        @JvmStatic
        fun getInstance(): CardScanningObservable {
            if (instance == null) ensureInstance()
            return instance!!
        }
    }
}
