/*
 * Forwards the four fullscreen messages (will-show, did-show, will-hide, did-hide) from a web view
 * to a fullscreen callback that is held weakly. Each handler takes the web view from the message
 * wrapper and passes it to the matching callback method together with a completion object. The
 * message is acknowledged and answered with a true response only when the callback runs that
 * completion. The will-hide and did-hide completions also set and then clear the controller's
 * active sender, and the will-show completion can first scroll the web view to the top.
 */
package com.selviren.mobile.sdk.component.impl

import android.animation.ObjectAnimator
import android.webkit.WebView

import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.api.OnCompletion
import com.selviren.mobile.sdk.api.hybrid.KlarnaFullscreenEventCallback
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.delegates.MovingFullscreenDelegate
import com.selviren.mobile.sdk.logging.KlarnaLogger

/**
 * Handles fullscreen messages by forwarding them, together with their web view, to the
 * [KlarnaFullscreenEventCallback].
 */
internal class FullscreenMessageDelegate(callback: KlarnaFullscreenEventCallback) :
    MovingFullscreenDelegate() {

    /**
     * The callback given at construction, held weakly. Once it has been collected, the safe calls
     * below skip it, so the message is never acknowledged and gets no response.
     */
    private var fullscreenCallback: KlarnaFullscreenEventCallback? by WeakDelegate(callback)

    /**
     * If the wrapper or its web view is null, the handler only logs an error and acknowledges or
     * answers nothing, so the sender gets no response to that message; the other three handlers
     * work the same way.
     */
    override fun handleWillShowFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        message.let {
            @Suppress("DEPRECATION")
            val webView = message.wrapper?.webView
            if (webView != null) {
                fullscreenCallback?.willShowFullscreen(
                    webView,
                    ScrollToTopCompletion(this, message, webView, nativeFunctionsController)
                )
            } else {
                KlarnaLogger.logError(
                    this,
                    "Web view source in this message was lost. This should be reported to the merchant."
                )
            }
        }
    }

    /**
     * This handler's completion only acknowledges and responds, and leaves the controller's active
     * sender unchanged.
     */
    override fun handleDidShowFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        message.let {
            @Suppress("DEPRECATION")
            val webView = message.wrapper?.webView
            if (webView != null) {
                fullscreenCallback?.didShowFullscreen(
                    webView,
                    MessageAckCompletion(this, nativeFunctionsController, message)
                )
            } else {
                KlarnaLogger.logError(
                    this,
                    "Web view source in this message was lost. This should be reported to the merchant."
                )
            }
        }
    }

    override fun handleWillHideFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        message.let {
            @Suppress("DEPRECATION")
            val webView = message.wrapper?.webView
            if (webView != null) {
                // The completion records this message's sender as the active sender, and it stays
                // set until the did-hide completion sets it back to null.
                fullscreenCallback?.willHideFullscreen(
                    webView,
                    SenderAckCompletion(this, nativeFunctionsController, message)
                )
            } else {
                KlarnaLogger.logError(
                    this,
                    "Web view source in this message was lost. This should be reported to the merchant."
                )
            }
        }
    }

    override fun handleDidHideFullscreen(
        message: WebViewMessage,
        nativeFunctionsController: NativeFunctionsController
    ) {
        val webView = message.wrapper?.webView
        if (webView != null) {
            fullscreenCallback?.didHideFullscreen(
                webView,
                ClearSenderAckCompletion(this, nativeFunctionsController, message)
            )
        } else {
            KlarnaLogger.logError(
                this,
                "Web view source in this message was lost. This should be reported to the merchant."
            )
        }
    }

    private class ScrollToTopCompletion(
        private val delegate: FullscreenMessageDelegate,
        private val message: WebViewMessage,
        private val webView: WebView,
        private val nativeFunctionsController: NativeFunctionsController
    ) : OnCompletion {

        override fun run() {

            // A flag counts as set only when its param is the String "true"; a Boolean true,
            // "TRUE" or a missing key all give false, and then the web view is not moved.
            val shouldScrollToTop = when (val value = message.params["shouldScrollToTop"]) {
                is String -> value == "true"
                else -> false
            }
            val animated = when (val value = message.params["animated"]) {
                is String -> value == "true"
                else -> false
            }

            // Scrolls the web view to the top first when the message asks for it

            if (shouldScrollToTop) {
                if (animated) {
                    // Animates the scrollY property from the current offset to 0 over 400 ms, for
                    // example from 1200 down to 0. The animation runs on its own, so the
                    // acknowledgement below goes out right after it starts, not after it ends.
                    val animator = ObjectAnimator.ofInt(webView, "scrollY", webView.scrollY, 0)
                    animator.duration = 400
                    animator.start()
                } else {
                    // Jumps straight to the top and keeps the current horizontal offset.
                    webView.scrollTo(webView.scrollX, 0)
                }
            }

            // This runs whether or not any scrolling happened, so a will-show message without
            // either flag is still acknowledged and answered with true.
            nativeFunctionsController.acknowledgeMessage(message)
            delegate.sendResponse(true, message, nativeFunctionsController)

        }
    }

    private class MessageAckCompletion(
        private val delegate: FullscreenMessageDelegate,
        private val nativeFunctionsController: NativeFunctionsController,
        private val message: WebViewMessage
    ) : OnCompletion {
        override fun run() {
            nativeFunctionsController.acknowledgeMessage(message)
            delegate.sendResponse(true, message, nativeFunctionsController)
        }
    }

    private class SenderAckCompletion(
        private val delegate: FullscreenMessageDelegate,
        private val nativeFunctionsController: NativeFunctionsController,
        private val message: WebViewMessage
    ) : OnCompletion {
        override fun run() {
            // Writes the sender to the shared controller before acknowledging, so the active
            // sender is already set when the response goes out.
            nativeFunctionsController.setActiveSender(message.sender)
            nativeFunctionsController.acknowledgeMessage(message)
            delegate.sendResponse(true, message, nativeFunctionsController)
        }
    }

    private class ClearSenderAckCompletion(
        private val delegate: FullscreenMessageDelegate,
        private val nativeFunctionsController: NativeFunctionsController,
        private val message: WebViewMessage
    ) : OnCompletion {
        override fun run() {
            // Clears the sender set by the will-hide completion, then acknowledges and responds as
            // the other completions do.
            nativeFunctionsController.setActiveSender(null)
            nativeFunctionsController.acknowledgeMessage(message)
            delegate.sendResponse(true, message, nativeFunctionsController)
        }
    }
}
