package com.selviren.mobile.sdk.core.webview.bridge

import android.annotation.TargetApi
import android.net.Uri
import android.util.Patterns
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.browser.customtabs.CustomTabsIntent
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.a.CommonSDKController
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.logging.KlarnaLogger

/**
 * Opens web urls in Chrome Custom Tabs.
 */
internal class PaymentViewUrlWebViewClient(
    commonSDKController: CommonSDKController,
    private val paymentView: PaymentViewAbstraction
) : FullscreenWebViewClient(
    commonSDKController,
    paymentView.context
) {
    @TargetApi(21)
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Kept null when the request or its url is null, so no "null" string reaches the prefix
        // checks.
        val url: String? = request?.url?.toString()
        return handleInternalUrl(view, url)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        return handleInternalUrl(view, url)
    }

    /**
     * Helper function to open web urls in Custom Tabs.
     *
     * @param view The current WebView that initiated the internal URL navigation
     * @param url The url that we should launch
     * @return True if we have handled the external URL
     */
    private fun handleInternalUrl(view: WebView?, url: String?): Boolean {
        // Only http(s) urls matching Patterns.WEB_URL open in Custom Tabs. Returning true stops
        // the WebView from loading them.
        if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
            val isWebUrl = Patterns.WEB_URL.matcher(url).matches()
            if (isWebUrl) {
                return try {
                    val customTabsIntent = CustomTabsIntent.Builder()
                        .setShowTitle(true)
                        .build()
                    customTabsIntent.launchUrl(paymentView.context, Uri.parse(url))
                    true
                } catch (error: Throwable) {
                    val errorMessage = "Failed to load custom tabs intent for url $url, exception: ${error.message}"
                    KlarnaLogger.log(this, errorMessage)
                    false
                }
            }
            // An http(s) url that fails the pattern is left to the WebView.
            return false
        }
        if (url != null && url.startsWith("file://")) {
            // file:// urls should be handled by the WebView
            return false
        }
        // Any other scheme is reported with the payment view and the url ("not-available" when
        // null), then passed to the base class's handleUrl.
        val errorMessage = "Failed to verify the provided url that was loaded in PaymentsWebView with Patterns.WEB_URL.matcher()"
        val warning = ComponentAccessor.createEvent(this, "failedToVerifyUrlForInternalBrowser", errorMessage)
        warning.addPaymentView(paymentView)
        warning.addExtras(mapOf("url" to (url ?: "not-available")))
        ComponentAccessor.logEvent(this, warning)
        return handleUrl(view, url)
    }
}
