/*
 * Answers two web-view bridge requests with JSON bodies: whether card scanning can be used, and
 * the result of one scan. A scan request registers this client as an observer and starts the
 * scanning activity. It then blocks the calling thread on a CountDownLatch until onCardScanResult
 * stores a CardScanResponse and counts the latch down. So scanResult and latch are shared between
 * the waiting request thread and whichever thread delivers the callback. Both builders use the
 * same support check, which needs camera hardware, an enabled API feature and a config toggle.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.webkit.WebResourceResponse
import com.selviren.mobile.sdk.analytics.AnalyticsEvents.Event as AnalyticsEvent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.a.params.CameraSupport
import com.selviren.mobile.sdk.a.params.JsonSerializer
import com.selviren.mobile.sdk.core.communication.CardScanEnabledResponse
import com.selviren.mobile.sdk.core.communication.CardScanResponse
import com.selviren.mobile.sdk.core.natives.cardscan.CardScanningObservable
import com.selviren.mobile.sdk.core.natives.cardscan.CardScanningObserver
import com.selviren.mobile.sdk.core.natives.cardscan.KlarnaCardScanStartActivity
import com.selviren.mobile.sdk.core.natives.cardscan.KlarnaCreditCard
import java.io.ByteArrayInputStream
import java.util.concurrent.CountDownLatch

internal open class CardScanWebViewClient(
    parentComponent: SdkComponent?,
    val context: Context
) : PgwInterceptClient(parentComponent), CardScanningObserver {

    /**
     * Written by onCardScanResult and read by buildCardScanResponse after the latch opens; nothing
     * clears it, so it keeps its last value between requests.
     */
    private var scanResult: CardScanResponse? = null
    /**
     * A count of 1 means a scan is pending. Once counted down, the latch is replaced before the
     * next await, because awaiting a latch already at 0 returns at once.
     */
    private var latch: CountDownLatch = CountDownLatch(1)

    private fun isCardScanningSupported(): Boolean {
        // The && chain short-circuits in order, so the config asset is loaded only when the camera
        // and the API feature already pass. If no config manager is found through the accessor,
        // one is fetched or created from parentComponent.
        try {
            return CameraSupport.isCameraAvailable()
                    && ComponentAccessor.getApiFeaturesManager(this)?.isFeatureEnabled("card-scanning", 1) == true
                    && (ComponentAccessor.getConfigManager(this)
                ?: ConfigManager.getOrCreateInstance(parentComponent)).loadAssetData()?.configuration?.featureToggles?.isCardScanningEnabled == true
                    && context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
        } catch (error: Throwable) {
            // Any exception in the chain, including a null context or config failure, is logged
            // and reported as an event, and the check counts as unsupported.
            val errorMessage = "Failed to check if card scanning is supported, exception: ${error.message}"
            KlarnaLogger.log(this, errorMessage)
            ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "failedToCheckIfCardScanningIsSupported", errorMessage))
        }
        // Reached only when the try block threw, since it otherwise returns directly.
        return false
    }

    override fun onCardScanResult(creditCard: KlarnaCreditCard?) {
        try {
            // A null card still yields a response with every field null, so the waiting request
            // always has a body to serialize.
            scanResult = creditCard?.let {
                CardScanResponse(
                    requestId = null,
                    cardNumber = it.cardNumber,
                    cardExpiryMonth = it.expiryMonth,
                    cardExpiryYear = it.expiryYear,
                    cardHolderName = null,
                )
            } ?: CardScanResponse(
                requestId = null,
                cardNumber = null,
                cardExpiryMonth = null,
                cardExpiryYear = null,
                cardHolderName = null,
            )
        } catch (error: Throwable) {
            val errorMessage = "Failed to create card scanning result response, exception: ${error.message}"
            KlarnaLogger.log(this, errorMessage)
            ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "failedToProcessCardScanning", errorMessage))
        }
        // Runs outside the try so the waiting thread is released even if building the response
        // threw; scanResult then keeps its earlier value.
        latch.countDown()
    }

    /**
     * An unsupported device still gets a body with isEnabled false; null is returned only if
     * serialization or response creation throws.
     */
    override fun buildCardScanningEnabledResponse(requestId: String?): WebResourceResponse? {
        var webResourceResponse: WebResourceResponse? = null
        val isCardScanningSupported = isCardScanningSupported()
        try {
            val cardScanEnabledResponse = CardScanEnabledResponse(
                requestId = requestId,
                isEnabled = isCardScanningSupported
            )
            val jsonResponse = JsonSerializer.getGson().toJson(cardScanEnabledResponse)
            // toByteArray encodes as UTF-8 by default, matching the charset declared below.
            val data = ByteArrayInputStream(jsonResponse.toByteArray())
            webResourceResponse = WebResourceResponse(
                "application/json",
                "utf-8",
                data
            )
        } catch (error: Throwable) {
            val errorMessage = "Failed to create card scan enabled response, exception: ${error.message}"
            KlarnaLogger.log(this, errorMessage)
            ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "failedToCheckIfCardScanningIsSupported", errorMessage))
        }
        return webResourceResponse
    }

    override fun buildCardScanResponse(requestId: String?): WebResourceResponse? {
        var webResourceResponse: WebResourceResponse? = null
        // When scanning is unsupported nothing is launched, and the method returns null.
        if (isCardScanningSupported()) {
            try {
                ComponentAccessor.logEvent(this, ComponentAccessor.createEventWithName(this, AnalyticsEvent.CARD_SCANNING_REQUESTED))
                // The observer is registered before the activity starts so that a result delivered
                // quickly still reaches onCardScanResult.
                CardScanningObservable.getInstance().addObserver(this)
                KlarnaCardScanStartActivity.initScanner(context)
                val intent = Intent(context, KlarnaCardScanStartActivity::class.java)
                intent.putExtra("session_id", ComponentAccessor.getAnalyticsManager(this)?.getSessionId())
                context.startActivity(intent)
                if (latch.count == 0L) {
                    latch = CountDownLatch(1)
                }
                // Blocks this thread with no timeout until onCardScanResult counts down; an
                // exception here skips to the catch and the code below still builds a response.
                latch.await()
            } catch (error: Throwable) {
                val errorMessage = "Failed to start card scanning, exception: ${error.message}"
                KlarnaLogger.log(this, errorMessage)
                ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "failedToProcessCardScanning", errorMessage))
            }
            // The stored result is stamped with this request's id so the page can match the reply
            // to its request.
            scanResult?.requestId = requestId
            try {
                // With no stored result, e.g. the scan start threw before any callback, an
                // all-null response carrying requestId is sent instead.
                val cardScanResponse = scanResult
                    ?: CardScanResponse(
                        requestId = requestId,
                        cardNumber = null,
                        cardExpiryMonth = null,
                        cardExpiryYear = null,
                        cardHolderName = null,
                    )
                val jsonResponse = JsonSerializer.getGson().toJson(cardScanResponse)
                val data = ByteArrayInputStream(jsonResponse.toByteArray())
                webResourceResponse = WebResourceResponse(
                    "application/json",
                    "utf-8",
                    data
                )
            } catch (error: Throwable) {
                val errorMessage = "Failed to create card scanning response, exception: ${error.message}"
                KlarnaLogger.log(this, errorMessage)
                ComponentAccessor.logEvent(this, ComponentAccessor.createEvent(this, "failedToProcessCardScanning", errorMessage))
            }
        }
        return webResourceResponse
    }
}
