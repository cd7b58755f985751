/*
 * Routes messages between the web content and native code. Construction makes it the message
 * queue's receiver. Incoming messages go to handleReceivedMessage, which hands each to the first
 * registered delegate that accepts it, and delegates answer through sendMessage into the queue.
 * Session state the delegates share (active fullscreen sender, persisted state, return URL) lives
 * here, and reset clears it between sessions. The queue and the web view factory are held as weak
 * references, so once the queue is collected, sends are dropped.
 */
package com.selviren.mobile.sdk.core.natives

import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.communication.MessageQueue
import com.selviren.mobile.sdk.core.webview.WebViewWrapper
import com.selviren.mobile.sdk.core.webview.WebViewFactory
import java.lang.ref.WeakReference

/**
 * Native side of the web content: messages of the web views go to the first delegate that can
 * handle them, and native messages go out through the message queue.
 */
internal class NativeFunctionsController(
    private val queue: WeakReference<MessageQueue>,
    private val webViewFactory: WeakReference<WebViewFactory>
) : SdkComponent {

    override var parentComponent: SdkComponent? by WeakDelegate()

    /**
     * Registration order is dispatch priority; every access locks the list.
     */
    private val delegates = mutableListOf<NativeFunctionsDelegate>()

    private val wrappers = mutableListOf<WebViewWrapper>()

    var integrationComponents: IntegrationComponents? = null
        private set

    /**
     * The sender whose fullscreen is showing, if any.
     */
    var activeSender: String? = null
        private set

    /**
     * State the web content asked to keep (the persistence delegate), as JSON text.
     */
    var nativeFunctionsState: String? = null

    /**
     * The return URL the host app was opened with, given to the web content when it asks.
     */
    var returnUrl: String? = null
        private set

    init {
        // If the queue is already collected, no receiver is set and nothing reports it.
        queue.get()?.receiver = this
    }

    /**
     * Forgets the state of the previous session.
     */
    fun reset() {
        // Delegates, wrappers and integration components are kept across the reset.
        activeSender = null
        nativeFunctionsState = null
        returnUrl = null
    }

    fun addWebViewWrapper(wrapper: WebViewWrapper) {
        synchronized(wrappers) { if (!wrappers.contains(wrapper)) wrappers.add(wrapper) }
    }

    fun setIntegrationComponents(components: IntegrationComponents) {
        integrationComponents = components
    }

    fun setNativeDelegate(delegate: NativeFunctionsDelegate) {
        synchronized(delegates) { if (!delegates.contains(delegate)) delegates.add(delegate) }
    }

    fun setActiveSender(sender: String?) {
        activeSender = sender
    }

    /**
     * A message of the web content; the first delegate that can handle it does.
     */
    fun handleReceivedMessage(message: WebViewMessage) {
        // The delegate is chosen under the lock but run outside it. A message no delegate accepts
        // is dropped without any reply.
        val delegate = synchronized(delegates) { delegates.firstOrNull { it.canHandle(message) } }
        delegate?.handleMessage(message, this)
    }

    /**
     * Sends a native [message] to the web content.
     */
    fun sendMessage(message: WebViewMessage) {
        queue.get()?.send(message)
    }

    /**
     * Tells the sender of [message] that it was received.
     */
    fun acknowledgeMessage(message: WebViewMessage) {
        // Addressed back to the original sender under its message id, with empty params.
        sendMessage(
            WebViewMessage("messageAcknowledged", "Native", message.sender, message.messageId, emptyMap()).also {
                it.wrapper = message.wrapper
            }
        )
    }

    fun handleReturnUrl(url: String) {
        // Stored first, so a later handshake answer includes it. The broadcast itself has no
        // receiver and no message id.
        returnUrl = url
        sendMessage(WebViewMessage("returnUrl", "Native", null, null, mapOf("url" to url)))
    }

    /**
     * HandshakeDelegate sends this list. The names are feature names, not action strings: for
     * example, "persistence" covers setPersistedState and getPersistedState.
     */
    companion object {
        /**
         * The native features this SDK offers the web content.
         */
        fun getFeatureSet(): List<String> = listOf(
            "handshake", "actionToNative", "persistence", "logging", "fullscreen",
            "internalBrowser", "externalBrowser", "externalApp", "experiments", "apiFeatures",
            "componentStatus", "httpRequest"
        )
    }
}
