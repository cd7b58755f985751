/*
 * Routes messages both ways between web view wrappers and one NativeFunctionsController. Parent
 * and receiver are held through WeakDelegate, so the queue does not keep them alive, while
 * wrappers are held strongly and only ever added. Incoming messages are dropped silently when the
 * receiver is gone.
 */
package com.selviren.mobile.sdk.core.communication

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.webview.WebViewWrapper

/**
 * Message queue of one SDK controller: carries messages from the web views it knows to the native
 * functions controller, and native messages to the web view they are for.
 */
internal class MessageQueue(parentComponent: SdkComponent?) : SdkComponent {

    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * Receives the messages of the web content.
     */
    var receiver: NativeFunctionsController? by WeakDelegate()

    private val wrappers = mutableListOf<WebViewWrapper>()

    fun addWrapper(wrapper: WebViewWrapper) {
        synchronized(wrappers) {
            // contains uses equals, so adding the same wrapper twice keeps one entry.
            if (!wrappers.contains(wrapper)) wrappers.add(wrapper)
        }
    }

    /**
     * A message from the web content.
     */
    fun receive(message: WebViewMessage) {
        receiver?.handleReceivedMessage(message)
    }

    /**
     * Sends [message] to the web view it came through, else to every web view of this queue.
     */
    fun send(message: WebViewMessage) {
        val target = message.wrapper
        if (target != null) {
            target.send(message)
            return
        }
        // Copies the list under the lock and sends outside it, so wrappers added meanwhile don't
        // disturb the loop and the lock is not held while each web view sends.
        synchronized(wrappers) { wrappers.toList() }.forEach { it.send(message) }
    }
}
