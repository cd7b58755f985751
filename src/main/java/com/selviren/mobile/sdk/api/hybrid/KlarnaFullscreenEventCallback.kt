/*
 * Two pairs of hooks, one before and after showing and one before and after hiding fullscreen
 * content; each hook hands over the host's WebView and its own OnCompletion.
 */
package com.selviren.mobile.sdk.api.hybrid

import android.webkit.WebView
import com.selviren.mobile.sdk.api.OnCompletion

/**
 * Told when a web view of the host shows or hides SDK content in fullscreen; each call's
 * completion must be run for the web content to go on.
 */
interface KlarnaFullscreenEventCallback {
    fun willShowFullscreen(webView: WebView, completion: OnCompletion)

    fun didShowFullscreen(webView: WebView, completion: OnCompletion)

    fun willHideFullscreen(webView: WebView, completion: OnCompletion)

    fun didHideFullscreen(webView: WebView, completion: OnCompletion)
}
