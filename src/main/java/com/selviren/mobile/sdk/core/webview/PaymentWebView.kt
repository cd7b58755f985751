/*
 * A WebView that also records its SDK kind. It turns on JavaScript and DOM storage in its
 * constructor, so both settings are in place before any page loads.
 */
package com.selviren.mobile.sdk.core.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.selviren.mobile.sdk.a.SdkType

/**
 * The web view of a payment view; it runs the bundled wrapper page.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class PaymentWebView(context: Context, val sdkType: SdkType) : WebView(context) {
    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
    }
}
