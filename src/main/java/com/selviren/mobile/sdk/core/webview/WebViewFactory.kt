/*
 * Creates a WebViewWrapper for each web view it is given and records every wrapper in its own
 * list. It also adds the wrapper to the message queue while that queue is still alive. wrapIfNew
 * first checks the list for the same WebView instance, so this factory gives one web view at most
 * one wrapper through that path.
 */
package com.selviren.mobile.sdk.core.webview

import android.webkit.WebView
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.communication.MessageQueue
import java.lang.ref.WeakReference

/**
 * Makes the [WebViewWrapper]s of one SDK controller and joins them to its message queue.
 */
internal class WebViewFactory(parentComponent: SdkComponent?, private val queue: WeakReference<MessageQueue>) : SdkComponent {

    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    private val wrappers = mutableListOf<WebViewWrapper>()

    /**
     * Wraps [webView] for the queue, named after the [caller] that attached it.
     */
    fun wrap(webView: WebView, ownership: WebViewOwnership, caller: String?): WebViewWrapper {
        val wrapper = WebViewWrapper(webView, ownership, caller, queue)
        synchronized(wrappers) { wrappers.add(wrapper) }
        // The queue is held through a weak reference. If it has been collected, the wrapper is
        // still recorded here but joins no queue.
        queue.get()?.addWrapper(wrapper)
        return wrapper
    }

    /**
     * A new page will load in [webView]: a web view not wrapped yet is wrapped now, so that the
     * new page can talk to the queue too.
     */
    fun wrapIfNew(webView: WebView) {
        // A wrapper whose web view has been garbage-collected returns null here, so it never
        // matches.
        val known = synchronized(wrappers) { wrappers.any { it.webView === webView } }
        // Wrappers made this way have no caller name, so their name is null.
        if (!known) wrap(webView, WebViewOwnership.PRIMARYOWNED, null)
    }
}
