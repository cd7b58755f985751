/*
 * Serves local responses to card-scanning bridge requests from web pages, and also acts as an SDK
 * component that looks up its managers through ComponentAccessor. Both shouldInterceptRequest
 * overloads pass the URL to interceptPgwRequest. It answers only URLs that contain the bridge
 * marker, come from a trusted origin and have a path naming a card-scan action. The responses
 * themselves come from the two abstract builders. Any other request falls through to
 * WebViewClient's default handling. Parse or origin-check failures are logged and reported as
 * error events rather than thrown into the WebView.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.component.base.ComponentBase
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * A [WebViewClient] which can intercept and modify `shouldInterceptRequest` events for PGW.
 */
internal abstract class PgwInterceptClient(parentComponent: SdkComponent?) : WebViewClient(),
    SdkComponent {

    /* ============================= SDK Component ============================= */

    private val parentComponentRef = WeakDelegate<SdkComponent?>(parentComponent)

    /**
     * Backed by WeakDelegate rather than a plain field, so every read and write goes through its
     * getValue and setValue.
     */
    override var parentComponent: SdkComponent?
        get() = parentComponentRef.getValue(this, PgwInterceptClient::parentComponent)
        set(value) {
            parentComponentRef.setValue(this, PgwInterceptClient::parentComponent, value)
        }

    /**
     * This getter and the ones below look the manager up through ComponentAccessor on each access.
     * Nothing is cached here, and any of them may be null.
     */
    override val analyticsManager: AnalyticsManager?
        get() = ComponentAccessor.getAnalyticsManager(this)

    override val configManager: ConfigManager?
        get() = ComponentAccessor.getConfigManager(this)

    override val debugManager: DebugManager?
        get() = ComponentAccessor.getDebugManager(this)

    override val permissionsController: PermissionsController?
        get() = ComponentAccessor.getPermissionsController(this)

    override val optionsController: OptionsController?
        get() = ComponentAccessor.getOptionsController(this)

    override val assetsController: ComponentBase?
        get() = ComponentAccessor.getAssetsController(this)

    override val experimentsManager: ExperimentsManager?
        get() = ComponentAccessor.getExperimentsManager(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = ComponentAccessor.getApiFeaturesManager(this)

    /**
     * Both the Referer and an optional origin query parameter are matched against these, by exact
     * host or as a subdomain: "pay.selviren.com" matches, "notklarna.com" does not.
     */
    private val trustedHosts = arrayOf("selviren.com", "klarna.net", "klarnacdn.net")

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun interceptPgwRequest(urlString: String?, request: WebResourceRequest?): WebResourceResponse? {
        try {
            // Parsed before the marker check and inside the try, so even URLs that are then
            // ignored go through Uri.parse.
            val url = Uri.parse(urlString)
            val isPgwBridgeUrl = urlString?.contains("pgw-in-app-sdk-bridge") == true
            if (!isPgwBridgeUrl) return null

            // Checked only after the marker matches, so ordinary page traffic never reaches the
            // header parsing.
            val isTrustedOrigin = isTrustedOrigin(request, url)
            if (!isTrustedOrigin) return null

            // Matches a whole path segment, not a substring. The optional id query parameter is
            // passed on as given and may be null. If both segments appear, the card-scan response
            // wins.
            if (url.pathSegments.contains("scanCardNoAndExpiration")) { return buildCardScanResponse(url.getQueryParameter("id")) }
            if (url.pathSegments.contains("cardScanningEnabled")) { return buildCardScanningEnabledResponse(url.getQueryParameter("id")) }

            return null
        } catch (e: Throwable) {
            val message = "Failed to parse url for pgw, exception: ${e.message}"
            KlarnaLogger.log(this, message)
            ComponentAccessor.logEvent(
                this,
                ComponentAccessor.createErrorEvent(this, "failedToProcessCardScanning", message)
            )
            return null
        }
    }

    /**
     * Subclasses build the response. Returning null lets the request fall through to default
     * loading.
     */
    abstract fun buildCardScanResponse(id: String?): WebResourceResponse?

    abstract fun buildCardScanningEnabledResponse(id: String?): WebResourceResponse?

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun isTrustedOrigin(request: WebResourceRequest?, url: Uri): Boolean {
        return try {
            // A null request is rejected. The legacy string overload always passes null, so that
            // overload never gets a bridge response.
            if (request == null) {
                false
            } else {
                val hosts = mutableListOf<String>()

                // check if request comes from a trusted host
                val referrer = try {
                    // Any exception here leaves referrer null, which rejects the request.
                    Uri.parse(request.requestHeaders["Referer"])
                } catch (e: Throwable) {
                    null
                }

                if (referrer == null) {
                    false
                } else {
                    val referrerHost = referrer.host
                    // A plain http referrer is rejected even when its host is trusted.
                    if (referrerHost == null || referrer.scheme != "https") {
                        false
                    } else {
                        hosts.add(referrerHost)

                        // an origin given as query parameter has to be a trusted https host too
                        val bundledOrigin = try {
                            // If parsing throws, bundledOrigin is null and only the referrer host
                            // is checked.
                            Uri.parse(url.getQueryParameter("origin"))
                        } catch (e: Throwable) {
                            null
                        }
                        if (bundledOrigin != null) {
                            val bundledOriginHost = bundledOrigin.host
                            if (bundledOriginHost == null || bundledOrigin.scheme != "https") {
                                // This returns from the whole function at once and skips the
                                // remaining checks.
                                return false
                            }
                            hosts.add(bundledOriginHost)
                        }
                        if (hosts.size == 0) {
                            false
                        } else {
                            // Every collected host must match some entry. Example: referrer host
                            // "pay.selviren.com" with origin host "x.klarnacdn.net" passes. With
                            // origin host "selviren.com.other.net", the second host matches no
                            // entry, so the check is false.
                            hosts.all { host -> trustedHosts.any { host == it || host.endsWith(".$it") } }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            val message =
                "Failed to parse the origin url in pgw request, exception: ${e.message}"
            KlarnaLogger.log(this, message)
            ComponentAccessor.logEvent(
                this,
                ComponentAccessor.createErrorEvent(this, "failedToParseOriginCardScanning", message)
            )
            false
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // didCrash and rendererPriorityAtExit exist only from API 26, so older devices log the
        // bare message.
        val message = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val didCrash = detail?.didCrash()
            val rendererPriorityAtExit = detail?.rendererPriorityAtExit()
            "WebViewClient received render process gone: didCrash: $didCrash, rendererPriorityAtExit: $rendererPriorityAtExit"
        } else {
            "WebViewClient received render process gone"
        }
        KlarnaLogger.logError(this, message)
        // The error event gets the WebView attached through addWebView before it is logged.
        ComponentAccessor.logEvent(
            this,
            ComponentAccessor.createErrorEvent(
                this,
                "webViewRenderProcessFailed",
                message
            ).also { it.addWebView(view) }
        )
        // Returning true tells the WebView framework the loss was handled, so the app process is
        // not killed.
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // Runs the PGW check first and returns its response if there is one. With a null request
        // the origin check fails, so this always falls through to super.
        interceptPgwRequest(url, null)?.also { return it }
        return super.shouldInterceptRequest(view, url)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString()
        // Passes the real request so the Referer header is available for the origin check.
        interceptPgwRequest(url, request)?.also { return it }
        return super.shouldInterceptRequest(view, request)
    }
}
