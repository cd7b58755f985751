/*
 * Launches KlarnaCardScanActivity for a result, passing on the launching intent's extras plus the
 * API key held in the companion. It turns that result into analytics events and a card published
 * through the CardScanningObservable singleton. Each branch for the matching request code
 * publishes a card or null and then finishes this activity. The key is read only when onCreate
 * builds the scan intent, so setApiKey must be called before the activity starts for the key to be
 * passed.
 */
package com.selviren.mobile.sdk.core.natives.cardscan

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.getbouncer.cardscan.base.b0
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.event.AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor

/**
 * Only results carrying this code are handled; a result with any other request code is ignored and
 * the activity stays open.
 */
private const val CARD_SCAN_REQUEST_CODE = 51234

class KlarnaCardScanStartActivity : Activity() {

    /**
     * Created in onCreate from the session_id extra; notifyDelegate drops events while it is null.
     */
    internal var delegate: AnalyticsManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b0.C(this)

        val sessionId = intent.getStringExtra("session_id")
        delegate = AnalyticsManager(null, AnalyticsContext.create(null, sessionId))

        val cardScanIntent = Intent(this, KlarnaCardScanActivity::class.java)
        if (intent != null) {
            cardScanIntent.putExtras(intent)
        }
        // Put after the copied extras, so it replaces any apiKey extra the caller passed in.
        cardScanIntent.putExtra("apiKey", apiKey)
        startActivityForResult(cardScanIntent, CARD_SCAN_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (isCardScanRequest(requestCode)) {
            when (resultCode) {
                Activity.RESULT_OK -> {
                    // Can be null even on RESULT_OK, and that null is still published below.
                    val creditCard = parseCreditCard(data)

                    creditCard?.let {
                        // The success and expiration events are independent: a card with a number
                        // and both expiry parts logs both, and one without an expiry logs only
                        // success. A whitespace-only number still yields a card, since
                        // parseCreditCard rejects only empty text, but it logs no success event.
                        if (!it.cardNumber.isNullOrBlank()) {
                            notifyDelegate(
                                    ComponentAccessor.createEvent(
                                            null,
                                            AnalyticsEvents.Event.CARD_SCANNING_SUCCESS
                                    )
                            )
                        }
                        if (!it.expiryYear.isNullOrBlank() && !it.expiryMonth.isNullOrBlank()) {
                            notifyDelegate(
                                    ComponentAccessor.createEvent(
                                            null,
                                            AnalyticsEvents
                                                    .Event
                                                    .CARD_SCANNING_EXPIRATION_DETECTED
                                    )
                            )
                        }
                    }
                    CardScanningObservable.getInstance().setCreditCard(creditCard)
                }
                Activity.RESULT_CANCELED -> {
                    notifyDelegate(
                            ComponentAccessor.createEvent(
                                    null,
                                    AnalyticsEvents.Event.CARD_SCANNING_CLOSED_BY_USER
                            )
                    )
                    CardScanningObservable.getInstance().setCreditCard(null)
                }
                // Camera permission was rejected in the scanner
                51000 -> {
                    notifyDelegate(
                            ComponentAccessor.createEvent(
                                    null,
                                    AnalyticsEvents.Event
                                            .CARD_SCANNING_PERMISSION_REJECTED
                            )
                    )
                    CardScanningObservable.getInstance().setCreditCard(null)
                }
                else -> {
                    // Any other result code publishes null without logging an event.
                    CardScanningObservable.getInstance().setCreditCard(null)
                }
            }
            finish()
        }
    }

    private fun parseCreditCard(data: Intent?): KlarnaCreditCard? {
        // Returns null when there is no result intent or the cardNumber extra is missing or empty;
        // month and year may be null, and cvv is always null.
        return data?.let { extras ->
            val cardNumber = extras.getStringExtra("cardNumber")
            val expiryMonth = extras.getStringExtra("expiryMonth")
            val expiryYear = extras.getStringExtra("expiryYear")

            if (!TextUtils.isEmpty(cardNumber)) {
                KlarnaCreditCard(cardNumber, expiryMonth, expiryYear, null)
            } else {
                null
            }
        }
    }

    private fun isCardScanRequest(requestCode: Int) = requestCode == CARD_SCAN_REQUEST_CODE

    private fun notifyDelegate(event: AnalyticsEvent.Builder) {
        delegate?.logEvent(event)
    }

    fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Lazily creates the map; a found view is served from the map afterwards, while a missing one
     * is searched again on each call.
     */
    fun getCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var cachedView = viewCache!![id]
        if (cachedView == null) {
            cachedView = findViewById(id)
            viewCache!![id] = cachedView
        }

        return cachedView
    }

    private var viewCache: HashMap<Int, View?>? = null

    companion object {

        /**
         * Held in the companion, so one key is shared by every instance in the process until it is
         * set again.
         */
        private var apiKey: String? = null

        fun setApiKey(apiKey: String?) {
            Companion.apiKey = apiKey
        }

        fun getApiKey(): String? {
            return apiKey
        }

        fun initScanner(context: Context) {
            b0.C(
                    context,
            )
        }
    }
}
