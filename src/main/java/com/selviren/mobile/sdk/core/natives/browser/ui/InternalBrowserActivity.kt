/*
 * Activity that fills itself with a JavaScript-enabled WebView and loads the address from its JSON
 * extra, finishing at once when no address is found.
 */
package com.selviren.mobile.sdk.core.natives.browser.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONObject

/**
 * Shows a page inside the app. The page comes in the extra "url_data" as `{"uri": "..."}`.
 */
class InternalBrowserActivity : Activity() {

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = WebViewClient()
        setContentView(webView)
        // A missing extra parses "" and bad JSON throws; both become null. optString gives "" for
        // an absent key.
        val uri = runCatching { JSONObject(intent.getStringExtra("url_data") ?: "").optString("uri") }.getOrNull()
        if (uri.isNullOrEmpty()) {
            finish()
            return
        }
        webView.loadUrl(uri)
    }
}
