/*
 * Connects one web view to a message queue in both directions. From page to native, the page calls
 * postMessage through the JavaScript interface. The JSON is parsed, tagged with this wrapper and
 * handed to the queue on the main thread. From native to page, send holds messages until the
 * page's bridge sends a "handshake" message, then evaluates a script that calls the bridge's
 * receive function. injectHook clears that readiness whenever a new page starts, so messages sent
 * while the page loads wait for the next handshake.
 */
package com.selviren.mobile.sdk.core.webview

import android.annotation.SuppressLint
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.selviren.mobile.sdk.a.params.RandomIds
import com.selviren.mobile.sdk.common.io.asset.manager.initscript.InitScript
import com.selviren.mobile.sdk.messagebridge.component.MessageBridgeComponent
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.MessageQueue
import java.lang.ref.WeakReference

/**
 * Joins a web view to a message queue: the page posts messages through the JavaScript interface
 * [JS_INTERFACE] (`postMessage(json)`), and messages for the page are handed to
 * `window.SelvirenMessageBridge.receive(json)` (MessageBridge.js).
 */
@SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
internal class WebViewWrapper(
    webView: WebView,
    val ownership: WebViewOwnership,
    val name: String?,
    private val queue: WeakReference<MessageQueue>
) {
    /**
     * The web view is held weakly so the wrapper does not keep it alive. Once it is collected,
     * evaluate does nothing.
     */
    private val webViewRef = WeakReference(webView)

    val webView: WebView?
        get() = webViewRef.get()

    val instanceId: String = RandomIds.nextRandomInt().toString()

    /**
     * JavaScript interface methods are called on a background thread, and WebView methods must run
     * on the main thread, so both incoming and outgoing work is posted through this handler.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        webView.settings.javaScriptEnabled = true
        // The page sees this object as a global under JS_INTERFACE, but only from the next page
        // load after registration.
        webView.addJavascriptInterface(this, JS_INTERFACE)
    }

    /**
     * Messages for the page wait here until its message bridge has announced itself with a
     * handshake, so that nothing sent while the page is still loading is lost.
     */
    private val pending = mutableListOf<WebViewMessage>()

    private var bridgeReady = false

    @JavascriptInterface
    fun postMessage(json: String) {
        // Text that does not parse into a message is dropped, and nothing is sent back to the
        // page.
        val message = WebViewMessage.fromJson(json) ?: return
        message.wrapper = this
        mainHandler.post {
            // Pending messages are flushed before the queue sees the handshake. Any reply the
            // queue sends is therefore posted after the messages that were waiting.
            if (message.action == "handshake") flushPending()
            queue.get()?.receive(message)
        }
    }

    private fun flushPending() {
        val waiting = synchronized(pending) {
            // The flag is set and the list drained under one lock. A send running at the same time
            // therefore either lands in the drained list or sees the bridge as ready and sends
            // directly.
            bridgeReady = true
            pending.toList().also { pending.clear() }
        }
        waiting.forEach { send(it) }
    }

    /**
     * Tells the page that the native hook is there (a new page is starting).
     */
    fun injectHook() {
        // From now until the new page's handshake arrives, send keeps messages in pending instead
        // of evaluating them.
        synchronized(pending) { bridgeReady = false }
        evaluate("window.${JS_INTERFACE}Ready = true;")
    }

    /**
     * Runs the message bridge script (MessageBridge.js) in the page.
     */
    fun injectMessageBridge() {
        // If loadAssetData or the component instance is null, nothing is evaluated.
        MessageBridgeComponent.instance?.loadAssetData()?.let { evaluate(it) }
    }

    /**
     * Runs the wrapper init script (WrapperInitScript.js) in the page once it has loaded.
     */
    fun runInitScript() {
        InitScript.instance?.loadAssetData()?.let { evaluate(it) }
    }

    private fun evaluate(script: String) {
        // Posting keeps evaluations in call order on the main thread. The result callback is null
        // because no return value is used.
        mainHandler.post { webView?.evaluateJavascript(script, null) }
    }

    fun send(message: WebViewMessage) {
        synchronized(pending) {
            if (!bridgeReady) {
                pending.add(message)
                return
            }
        }
        // quote turns the message JSON into a quoted, escaped string literal, so quotes inside it
        // cannot end the script early; for example {"a":"b"} becomes receive("{\"a\":\"b\"}"). The
        // leading existence check makes the call do nothing when the page has no bridge object.
        val script = "window.SelvirenMessageBridge && window.SelvirenMessageBridge.receive(" +
            org.json.JSONObject.quote(message.toJson()) + ");"
        evaluate(script)
    }

    companion object {
        const val JS_INTERFACE = "SelvirenNativeHook"
    }
}
