package com.selviren.mobile.sdk.core.webview.bridge

import android.content.Context
import android.graphics.Bitmap
import android.annotation.TargetApi
import android.os.Build
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView

internal class NavigationWebViewClient(
    parentComponent: com.selviren.mobile.sdk.a.g.c?,
    private val wrapper: com.selviren.mobile.sdk.core.webview.n,
    context: Context
) : com.selviren.mobile.sdk.core.webview.o.c(parentComponent, context) {

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        wrapper.h()
    }

    /**
     * The superclass runs first, then f before g.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        wrapper.f()
        wrapper.g()
    }

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        com.selviren.mobile.sdk.a.d.h.b_2.R(this)
        return super.shouldInterceptRequest(view, request)
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Both overloads share loadExternalUrl, so old and new API levels route URLs the same way.
        return loadExternalUrl(view, request.url?.toString())
    }

    // Deprecated overload of WebViewClient.shouldOverrideUrlLoading
    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        return loadExternalUrl(view, url)
    }

    // Opens PDFs in an online viewer and protocol-relative urls over https
    private fun loadExternalUrl(view: WebView, url: String?): Boolean {
        when {
            url == null -> {
                return false
            }
            // Only a literal ".pdf" ending matches, so a query string after the extension skips
            // this branch.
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
