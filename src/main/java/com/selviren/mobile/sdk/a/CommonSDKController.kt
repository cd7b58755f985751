/*
 * Wires up WebView handling for one SDK component. On construction it updates the features
 * manager, logs an init event, and then creates a WebView factory and a native functions
 * controller that share the message queue. Afterwards most public methods forward straight to the
 * native functions controller, while addWebView and newPageWillLoad also go through the factory
 * and log analytics events.
 */
package com.selviren.mobile.sdk.a

import android.webkit.WebView
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.messaging.payload.CommonSdkControllerPayload
import com.selviren.mobile.sdk.a.params.RandomIds
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.core.natives.IntegrationComponents
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController
import com.selviren.mobile.sdk.core.natives.NativeFunctionsDelegate
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.version.SDKVersionController
import com.selviren.mobile.sdk.core.webview.WebViewWrapperHolder
import com.selviren.mobile.sdk.core.webview.WebViewOwnership
import com.selviren.mobile.sdk.core.webview.WebViewFactory
import java.lang.ref.WeakReference

/**
 * Controller class to handle actions and events coming from a WebView.
 */
internal class CommonSDKController(parentComponent: SdkComponent) : SdkComponent {

    // region REFERENCES

    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    // endregion

    // region MEMBERS

    private val messageQueue = com.selviren.mobile.sdk.core.communication.MessageQueue(this)

    /**
     * Controller to get version data.
     */
    private val versionController = SDKVersionController(this)

    /**
     * Session ID of SDK.
     */
    private val sessionId: String = RandomIds.randomUuid().toString()

    /**
     * Wraps each attached WebView; it is built with a weak reference to the message queue.
     */
    private val webViewFactory: WebViewFactory

    /**
     * Native function controller.
     */
    private val nativeFunctionsController: NativeFunctionsController
    // endregion

    // region INITIALIZATION
    init {
        // There is no features manager in some setups; the update call is then skipped.
        val manager = apiFeaturesManager
        // Read once into a local so the null check and the update call see the same value.
        if (manager != null) {
            manager.update()
        }
        // The init event is sent before the WebView factory and native controller exist, so it
        // carries only the session ID and options.
        val event = ComponentAccessor.eventBuilder(this, AnalyticsEvents.Event.CONTROLLER_INITIALIZED)
        // Kotlin runs the property initializers above before this block, so sessionId is already
        // set. A missing options controller puts a null SDK type into the payload.
        event.addPayload(CommonSdkControllerPayload(sessionId, optionsController?.sdkType))
        ComponentAccessor.logEvent(this, event)

        // The factory must exist before the native controller, which holds a reference to it.
        webViewFactory = WebViewFactory(this, WeakReference(messageQueue))
        // Only weak references are passed; the strong references in this class are what keep the
        // message handler and factory alive.
        nativeFunctionsController = NativeFunctionsController(
            WeakReference(messageQueue),
            WeakReference(webViewFactory)
        )
        // The parent is set after construction because the controller is built before it can take
        // this as parent.
        nativeFunctionsController.parentComponent = this
        // Called only after every member of the controller has been assigned.
        versionController.checkVersion()
    }
    // endregion

    // region PUBLIC METHODS

    fun reset() {
        // Only the native functions controller is reset; the factory, the queue and the session ID
        // stay as they are.
        nativeFunctionsController.reset()
    }

    /**
     * Attach a [WebView] in the SDK. Failures while attaching are ignored.
     */
    fun addWebView(webView: WebView, caller: String?) {
        // A throw part way keeps what the earlier steps did. For example, a wrapper already added
        // to the holder stays there while no attach event is logged.
        try {
            // The wrapper is registered with the holder and the native controller before the
            // attach event is sent.
            val webViewWrapper = webViewFactory.wrap(webView, WebViewOwnership.PRIMARYOWNED, caller)
            // Registered with the holder returned by getInstance as well as with this controller's
            // native functions.
            WebViewWrapperHolder.getInstance().add(webViewWrapper)
            nativeFunctionsController.addWebViewWrapper(webViewWrapper)
            val event = ComponentAccessor.eventBuilder(this, AnalyticsEvents.Event.ATTACH_WEB_VIEW)
            event.addWebView(webView)
            ComponentAccessor.logEvent(this, event)
        } catch (e: Throwable) {
        }
    }

    /**
     * Passes a message from a WebView on to [NativeFunctionsController].
     */
    fun sendMessage(message: WebViewMessage) {
        nativeFunctionsController.sendMessage(message)
    }

    /**
     * Passes the integration components on to [NativeFunctionsController].
     */
    fun setIntegrationComponents(components: IntegrationComponents) {
        nativeFunctionsController.setIntegrationComponents(components)
    }

    /**
     * Pass on the native delegate instance to [NativeFunctionsController].
     */
    fun setNativeDelegate(delegate: NativeFunctionsDelegate) {
        nativeFunctionsController.setNativeDelegate(delegate)
    }

    /**
     * Sends the new-page analytics event and hands the [WebView] to the WebView factory.
     */
    fun newPageWillLoad(webView: WebView) {
        val event = ComponentAccessor.eventBuilder(this, AnalyticsEvents.Event.NEW_PAGE_WILL_LOAD)
        event.addWebView(webView)
        ComponentAccessor.logEvent(this, event)
        // The analytics event is sent before the factory receives the WebView.
        webViewFactory.wrapIfNew(webView)
    }

    /**
     * Passes the return URL on to [NativeFunctionsController].
     */
    fun handleReturnUrl(returnURL: String) {
        nativeFunctionsController.handleReturnUrl(returnURL)
    }

    /**
     * Read from the native functions controller on each call rather than cached; a null state
     * passes through.
     */
    fun getNativeFunctionsState(): String? {
        return nativeFunctionsController.nativeFunctionsState
    }
    // endregion

    class a_3 private constructor()
}
