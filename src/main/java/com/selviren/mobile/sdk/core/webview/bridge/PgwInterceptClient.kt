package com.selviren.mobile.sdk.core.webview.bridge

import android.annotation.TargetApi
import android.net.Uri
import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * A [WebViewClient] which can intercept and modify `shouldInterceptRequest` events for PGW.
 */
internal abstract class PgwInterceptClient(parentComponent: com.selviren.mobile.sdk.a.g.c?) : WebViewClient(),
    com.selviren.mobile.sdk.a.g.c {

    /* ============================= SDK Component ============================= */

    private val parentComponentRef = com.selviren.mobile.sdk.a.p.m<com.selviren.mobile.sdk.a.g.c>(parentComponent)

    override var parentComponent: com.selviren.mobile.sdk.a.g.c?
        get() = parentComponentRef.a(this, PgwInterceptClient::parentComponent)
        set(value) {
            parentComponentRef.b(this, PgwInterceptClient::parentComponent, value)
        }

    override val analyticsManager: com.selviren.mobile.sdk.a.d.e?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.a(this)

    override val configManager: com.selviren.mobile.sdk.a.i.a.c.b.a_2?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.N(this)

    override val debugManager: com.selviren.mobile.b_2?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.R(this)

    override val permissionsController: PermissionsController?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.K0(this)

    override val optionsController: OptionsController?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.f0(this)

    override val assetsController: com.selviren.mobile.sdk.a.i.a.b.a_2?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.t(this)

    override val experimentsManager: ExperimentsManager?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.X(this)

    override val apiFeaturesManager: ApiFeaturesManager?
        get() = com.selviren.mobile.sdk.a.d.h.b_2.r(this)

    /**
     * Both the Referer and an optional origin query parameter are matched against these, by exact
     * host or as a subdomain: "pay.selviren.com" matches, "notklarna.com" does not.
     */
    private val trustedHosts = arrayOf("selviren.com", "klarna.net", "klarnacdn.net")

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun interceptPgwRequest(urlString: String?, request: WebResourceRequest?): WebResourceResponse? {
        try {
            val url = Uri.parse(urlString)
            // The substring may sit anywhere in the URL, the query included.
            val isPgwBridgeUrl = urlString?.contains("pgw-in-app-sdk-bridge") == true
            if (!isPgwBridgeUrl) return null

            // The legacy overload passes a null request, so the origin check fails there and no
            // bridge response is built.
            val isTrustedOrigin = isTrustedOrigin(request, url)
            if (!isTrustedOrigin) return null

            // The path checks run in this order, so a path holding both names gets the card scan
            // response.
            if (url.pathSegments.contains("scanCardNoAndExpiration")) { return buildCardScanResponse(url.getQueryParameter("id")) }
            if (url.pathSegments.contains("cardScanningEnabled")) { return buildCardScanningEnabledResponse(url.getQueryParameter("id")) }

            return null
        } catch (e: Throwable) {
            val message = "Failed to parse url for pgw, exception: ${e.message}"
            com.selviren.mobile.sdk.a.k.b_2.c.a(this, message)
            com.selviren.mobile.sdk.a.d.h.b_2.h(
                this,
                com.selviren.mobile.sdk.a.d.h.b_2.m(this, "failedToProcessCardScanning", message)
            )
            return null
        }
    }

    abstract fun buildCardScanResponse(id: String?): WebResourceResponse?

    abstract fun buildCardScanningEnabledResponse(id: String?): WebResourceResponse?

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private fun isTrustedOrigin(request: WebResourceRequest?, url: Uri): Boolean {
        // Requires an https Referer with a host. If an origin parameter parses, it must also be
        // https with a host, and every collected host must match trustedHosts.
        return try {
            if (request == null) {
                false
            } else {
                val hosts = mutableListOf<String>()

                // check if request comes from a trusted host
                val referrer = try {
                    // A parse failure counts as no referrer and rejects the request.
                    Uri.parse(request.requestHeaders["Referer"])
                } catch (e: Throwable) {
                    null
                }

                if (referrer == null) {
                    false
                } else {
                    val referrerHost = referrer.host
                    if (referrerHost == null || referrer.scheme != "https") {
                        false
                    } else {
                        hosts.add(referrerHost)

                        // an origin given as query parameter has to be a trusted https host too
                        val bundledOrigin = try {
                            // If parsing fails, bundledOrigin is null and only the referrer host
                            // is checked.
                            Uri.parse(url.getQueryParameter("origin"))
                        } catch (e: Throwable) {
                            null
                        }
                        if (bundledOrigin != null) {
                            val bundledOriginHost = bundledOrigin.host
                            if (bundledOriginHost == null || bundledOrigin.scheme != "https") {
                                // This returns false from the whole function, not just this block.
                                return false
                            }
                            hosts.add(bundledOriginHost)
                        }
                        if (hosts.size == 0) {
                            false
                        } else {
                            hosts.all { host -> trustedHosts.any { host == it || host.endsWith(".$it") } }
                        }
                    }
                }
            }
        } catch (e: Throwable) {
            val message =
                "Failed to parse the origin url in pgw request, exception: ${e.message}"
            com.selviren.mobile.sdk.a.k.b_2.c.a(this, message)
            com.selviren.mobile.sdk.a.d.h.b_2.h(
                this,
                com.selviren.mobile.sdk.a.d.h.b_2.m(this, "failedToParseOriginCardScanning", message)
            )
            false
        }
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // didCrash and rendererPriorityAtExit exist only from API 26.
        val message = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val didCrash = detail?.didCrash()
            val rendererPriorityAtExit = detail?.rendererPriorityAtExit()
            "WebViewClient received render process gone: didCrash: $didCrash, rendererPriorityAtExit: $rendererPriorityAtExit"
        } else {
            "WebViewClient received render process gone"
        }
        com.selviren.mobile.sdk.a.d.h.b_2.i(this, message)
        com.selviren.mobile.sdk.a.d.h.b_2.h(
            this,
            com.selviren.mobile.sdk.a.d.h.b_2.m(
                this,
                "webViewRenderProcessFailed",
                message
            ).also { it.q(view) }
        )
        // True reports the loss as handled, so the app process is not killed along with the
        // renderer.
        return true
    }

    override fun shouldInterceptRequest(view: WebView?, url: String?): WebResourceResponse? {
        // This overload has no request headers to check the origin against, so it passes null.
        interceptPgwRequest(url, null)?.also { return it }
        return super.shouldInterceptRequest(view, url)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        // A null request or url gives a null string, which never counts as a bridge URL.
        val url = request?.url?.toString()
        interceptPgwRequest(url, request)?.also { return it }
        return super.shouldInterceptRequest(view, request)
    }
}
