/*
 * Extends the card-scanning WebView client with page-lifecycle hooks on a WebViewWrapper and URL
 * rewriting for navigation. On each page start it injects the hook and the message bridge, and
 * after each page finishes it runs the init script. Both shouldOverrideUrlLoading overloads share
 * loadExternalUrl, which reloads some URLs itself and lets the WebView handle the rest.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.content.Context
import android.graphics.Bitmap
import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.webview.WebViewWrapper

internal class NavigationWebViewClient(
    parentComponent: SdkComponent?,
    private val wrapper: WebViewWrapper,
    context: Context
) : CardScanWebViewClient(parentComponent, context) {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs after the parent's handling, once per finished load, including loads started by
        // loadExternalUrl.
        wrapper.runInitScript()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The parent's handling runs first, then the hook is injected before the message bridge.
        wrapper.injectHook()
        wrapper.injectMessageBridge()
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        ComponentAccessor.getDebugManager(this)
        return super.shouldInterceptRequest(view, request)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        return loadExternalUrl(view, request.url?.toString())
    }

    // Deprecated overload of WebViewClient.shouldOverrideUrlLoading
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return loadExternalUrl(view, url)
    }

    // Opens PDFs in an online viewer and protocol-relative urls over https
    private fun loadExternalUrl(view: WebView, url: String?): Boolean {
        // Returning true means this client already loaded a replacement URL, and false lets the
        // WebView load the original. A URL starting with "//" gets "https:" put in front. The
        // ".pdf" check runs first, so a protocol-relative PDF link goes to the viewer still in its
        // "//" form.
        when {
            url == null -> {
                return false
            }
            // Only a literal, case-sensitive ".pdf" suffix matches, so a query string after the
            // extension skips this branch.
            url.endsWith(".pdf") -> {
                view.loadUrl("https://docs.google.com/viewerng/viewer?url=$url")
                return true
            }

            url.startsWith("//") -> {
                view.loadUrl("https:$url")
                return true
            }
            else -> return false
        }
    }
}
