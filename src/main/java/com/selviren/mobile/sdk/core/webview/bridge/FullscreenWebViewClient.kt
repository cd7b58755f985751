/*
 * Works as the WebViewClient for fullscreen content and decides what happens when a page loads a
 * URL that may target another app. handleUrl parses the URL as an intent URI and tries three
 * outcomes in turn: resolving the intent directly, loading an http or https browser fallback URL
 * in the same WebView, or going to a market page through openAppMarketPage. Each success logs an
 * analytics event through ComponentAccessor and returns true. Caught exceptions and outcomes that
 * find no target end in one failure event and false. Page-finished events are passed on to a
 * weakly held CommonSDKController.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

import com.selviren.mobile.sdk.a.CommonSDKController
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.messaging.payload.ExternalAppPayload
import com.selviren.mobile.sdk.logging.loge
import com.selviren.mobile.sdk.a.params.WeakDelegate

import java.net.URISyntaxException

/**
 * Special implementation of the `WebViewClient` used to detect URLs when an external app needs to be
 * opened and fullscreen is in place.
 */
internal abstract class FullscreenWebViewClient(
    commonSDKController: CommonSDKController,
    context: Context,
) : CardScanWebViewClient(commonSDKController, context) {

    /**
     * The [CommonSDKController] notified when a page has finished loading.
     */
    private val commonSDKController: CommonSDKController? by WeakDelegate(commonSDKController)

    /**
     * Open the app market page of the app associated with the URL.
     */
    fun openAppMarketPage(intent: Intent, packageManager: PackageManager, url: String?): Boolean {
        // URLs with this scheme prefix always use the fixed package name below, whatever package
        // the intent carries; any other URL uses the intent's package, which may be null.
        val packageName = if (url?.startsWith("bankid://") == true) {
            "com.bankid.bus"
        } else {
            intent.`package`
        }

        try {
            val uri = "market://details?id=$packageName"
            val tryMarketIntent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            tryMarketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // Returns true only when canResolveIntent accepts the market intent; a false result
            // skips the catch blocks and returns false at the end.
            if (ComponentAccessor.canResolveIntent(context, this, tryMarketIntent, false)) {
                ComponentAccessor.createEventBuilder(this, AnalyticsEvents.Event.OPEN_EXTERNAL_APP_MARKET_PAGE)
                    .addPayload(ExternalAppPayload(url))
                    .also { ComponentAccessor.logEvent(this, it) }
                return true
            }
        } catch (e: ActivityNotFoundException) {
            // Both typed catches log locally and also send an error event with the package name as
            // an extra.
            val message = "ActivityNotFoundException was thrown when trying to open external app market page. error: ${e.message}"

            val logMessage = "$message\npackage name: $packageName"
            loge(logMessage)
            ComponentAccessor.createErrorEventBuilder(this, "externalActivityNotFound", message)
                .addExtras(
                    mapOf(
                        "packageName" to packageName
                    )
                )
                .also { ComponentAccessor.logEvent(this, it) }
        } catch (e: URISyntaxException) {
            val message = "URISyntaxException was thrown when trying to open external app market page. error: ${e.message}"
            val logMessage = "$message\npackage name: $packageName"
            loge(logMessage)

            ComponentAccessor.createErrorEventBuilder(this, "appMarketUriSyntaxException", message)
                .addExtras(
                    mapOf(
                        "packageName" to packageName
                    )
                )
                .also { ComponentAccessor.logEvent(this, it) }
        } catch (e: Throwable) {
            // Unlike the typed catches above, any other throwable is only logged and sends no
            // error event.
            val message = "Failed to open external activity when trying to open external app market page for ($packageName). error: ${e.message}"
            loge(message)
        }

        return false
    }

    /**
     * Handle the loading of URLs to detect if an external app needs to be opened.
     */
    fun handleUrl(view: WebView?, url: String?): Boolean {
        try {
            // URI_INTENT_SCHEME also accepts intent: URIs, so package and extras such as
            // browser_fallback_url come from the URL itself.
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            // Clearing the explicit component and the selector makes Android resolve the intent
            // only from its action, data and categories.
            intent.component = null
            intent.selector = null
            val packageManager = context.packageManager

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

            // First outcome: the intent resolves, so the event is logged and the WebView does not
            // load the URL.
            if (ComponentAccessor.canResolveIntent(context, this, intent, true)) {
                ComponentAccessor.createEventBuilder(this, AnalyticsEvents.Event.OPEN_EXTERNAL_APP)
                    .addPayload(ExternalAppPayload(url))
                    .also { ComponentAccessor.logEvent(this, it) }
                return true
            }

            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
            // The scheme is lowercased before comparison, so a fallback starting with "HTTPS"
            // counts as https, while a fallback with a scheme such as "ftp" or no scheme gets a
            // null or other value and is skipped.
            val fallbackScheme = fallbackUrl?.let { Uri.parse(it).scheme?.lowercase() }
            if (intent.hasExtra("browser_fallback_url") && (fallbackScheme == "http" || fallbackScheme == "https")) {
                // Only an http or https fallback URL is loaded; any other falls through to the market page.
                view?.loadUrl(fallbackUrl ?: "")

                ComponentAccessor.createEventBuilder(this, AnalyticsEvents.Event.OPEN_EXTERNAL_APP_FALLBACK_URL)
                    .addPayload(ExternalAppPayload(url))
                    .also { ComponentAccessor.logEvent(this, it) }
                return true
            }

            // Third outcome, tried only when the intent names a package or the URL has the special
            // scheme prefix; if openAppMarketPage returns false, control falls through to the
            // failure event below.
            if (intent.`package` != null || url?.startsWith("bankid://") == true) {
                if (openAppMarketPage(intent, packageManager, url))
                    return true
            }
        } catch (e: ActivityNotFoundException) {
            // Both typed catches record the URL, or "not-available" when it is null, and then
            // reach the shared failure event below.
            ComponentAccessor.createErrorEventBuilder(
                this,
                "externalActivityNotFound",
                "ActivityNotFoundException was thrown when trying to resolve url in fullscreen"
            )
                .addExtras(
                    mapOf(
                        "url" to (url ?: "not-available")
                    )
                )
                .also { ComponentAccessor.logEvent(this, it) }
        } catch (e: URISyntaxException) {
            ComponentAccessor.createErrorEventBuilder(
                this,
                "fullscreenLoadUriSyntaxException",
                "URISyntaxException was thrown when trying to resolve url in fullscreen"
            )
                .addExtras(
                    mapOf(
                        "url" to (url ?: "not-available")
                    )
                )
                .also { ComponentAccessor.logEvent(this, it) }
        } catch (e: Throwable) {
            loge("Failed to handle url $url, exception: ${e.message}")
        }

        // Reached after every caught exception and after every path that found no target, so a
        // failing URL usually produces two events: the specific one and this general one.
        ComponentAccessor.createErrorEventBuilder(
            this,
            "failedToResolveFullscreenUrl",
            "Failed to resolve $url when overriding fullscreen url loading"
        )
            .also { ComponentAccessor.logEvent(this, it) }
        return false
    }

    /**
     * Tells [commonSDKController] that a new page has been loaded.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)

        // Runs after the superclass has handled the finished page.
        commonSDKController?.newPageWillLoad(view!!)
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        ComponentAccessor.getDebugManager(this)
        return super.shouldInterceptRequest(view, request)
    }
}
