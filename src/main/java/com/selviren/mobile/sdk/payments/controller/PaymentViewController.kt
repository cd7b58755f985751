/*
 * Hosts a WebView inside the given payment view and connects it to a CommonSDKController bridge
 * that carries messages between native code and the page. The constructor builds the managers,
 * hands the view, the WebView and the callback list to the bridge, and registers every native
 * delegate. It then attaches the WebView invisibly and loads a local wrapper HTML file with query
 * parameters. handleMessage marks the message's action PENDING in ActionStateStore before sending
 * it, so a repeated call while one is pending gets reported. Callbacks live in a local list and in
 * PaymentsResponseDelegate, and add and remove update both under a lock on the list.
 */
package com.selviren.mobile.sdk.payments.controller

import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import com.selviren.mobile.DebugManager
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.a.CommonSDKController
import com.selviren.mobile.sdk.analytics.AnalyticsContext
import com.selviren.mobile.sdk.analytics.AnalyticsManager
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.analytics.AnalyticsEvents
import com.selviren.mobile.sdk.core.communication.WebViewMessage
import com.selviren.mobile.sdk.component.ExtendedComponent
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.lifecycle.PaymentStep
import com.selviren.mobile.sdk.logging.KlarnaLogger
import com.selviren.mobile.sdk.core.natives.PaymentComponents
import com.selviren.mobile.sdk.core.natives.apifeatures.ApiFeaturesManager
import com.selviren.mobile.sdk.core.natives.delegates.ApiFeaturesDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ComponentStatusDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExperimentsDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExternalAppDelegate
import com.selviren.mobile.sdk.core.natives.delegates.ExternalBrowserDelegate
import com.selviren.mobile.sdk.core.natives.delegates.HandshakeDelegate
import com.selviren.mobile.sdk.core.natives.delegates.HttpRequestDelegate
import com.selviren.mobile.sdk.core.natives.delegates.InternalBrowserDelegate
import com.selviren.mobile.sdk.core.natives.delegates.LoggingDelegate
import com.selviren.mobile.sdk.core.natives.delegates.PaymentsResponseDelegate
import com.selviren.mobile.sdk.core.natives.delegates.PersistenceDelegate
import com.selviren.mobile.sdk.core.natives.delegates.SDKMovingFullscreenDelegate
import com.selviren.mobile.sdk.core.natives.delegates.SeparateFullscreenDelegate
import com.selviren.mobile.sdk.core.natives.experiments.ExperimentsManager
import com.selviren.mobile.sdk.core.natives.options.OptionsController
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController
import com.selviren.mobile.sdk.component.base.DefaultComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.kpwrapper.component.KpWrapperComponent
import com.selviren.mobile.sdk.config.manager.ConfigManager
import com.selviren.mobile.sdk.a.SdkType.PaymentType
import com.selviren.mobile.sdk.core.webview.PaymentWebView
import com.selviren.mobile.sdk.core.webview.bridge.PaymentChromeClient
import com.selviren.mobile.sdk.core.webview.bridge.PaymentViewUrlWebViewClient
import java.io.File
import java.lang.ref.WeakReference

internal class PaymentViewController(
    val paymentView: PaymentViewAbstraction, resourceEndpoint: KlarnaResourceEndpoint
) : ExtendedComponent {

    /**
     * Written only by setReturned and read only by isReturned; nothing else in this class acts on
     * it.
     */
    private var returned: Boolean = false

    /**
     * The getter always returns null and the setter drops its value, so this controller has no
     * parent while the components built below receive it as theirs.
     */
    override var parentComponent: SdkComponent?
        get() = null
        set(value) {}

    /**
     * Property initializers run top to bottom. Components built here therefore receive this before
     * later fields such as webView and the delegates exist.
     */
    override val analyticsManager: AnalyticsManager = AnalyticsManager(
        this, AnalyticsContext.create(this)
    )

    override val configManager: ConfigManager = ConfigManager.createInstance(this)

    override val assetsController: DefaultComponent = DefaultComponent(this)


    override val debugManager: DebugManager = DebugManager()


    /**
     * The PaymentType flag is true when paymentView is some PaymentViewAbstraction other than the
     * public payment view class.
     */
    override val optionsController: OptionsController =
        OptionsController(PaymentType(paymentView !is KlarnaPaymentView), resourceEndpoint)


    override val permissionsController: PermissionsController = PermissionsController(this)


    override val experimentsManager: ExperimentsManager = ExperimentsManager(this)


    override val apiFeaturesManager: ApiFeaturesManager? = ApiFeaturesManager(this)

    private val actionStateStore: ActionStateStore = ActionStateStore(this)

    private val paymentBridge: CommonSDKController = CommonSDKController(this)

    /**
     * Read from the bridge on every access, not cached.
     */
    val sessionData: String? get() = paymentBridge.getNativeFunctionsState()

    /**
     * Uses optionsController.sdkType, so it must stay declared after optionsController or it would
     * read an uninitialized field.
     */
    val webView: WebView = PaymentWebView(paymentView.context, optionsController.sdkType)

    /**
     * Has no initializer; init assigns it after the bridge is configured, and Kotlin requires that
     * assignment on every path through init.
     */
    private var webViewClient:
            PaymentViewUrlWebViewClient

    private var webChromeClient: PaymentChromeClient

    private var paymentsResponseDelegate: PaymentsResponseDelegate = PaymentsResponseDelegate(this)

    private var externalAppDelegate: ExternalAppDelegate = ExternalAppDelegate()

    private var handshakeDelegate: HandshakeDelegate = HandshakeDelegate()

    private var internalBrowserDelegate: InternalBrowserDelegate = InternalBrowserDelegate()

    private var externalBrowserDelegate: ExternalBrowserDelegate = ExternalBrowserDelegate()

    private var persistenceDelegate: PersistenceDelegate = PersistenceDelegate()

    private var loggingDelegate: LoggingDelegate = LoggingDelegate()

    private var separateFullscreenDelegate = SeparateFullscreenDelegate()

    private var sdkMovingFullscreenDelegate = SDKMovingFullscreenDelegate()

    private var experimentsDelegate = ExperimentsDelegate()

    private var apiFeaturesDelegate = ApiFeaturesDelegate()

    private var componentStatusDelegate = ComponentStatusDelegate()

    private var httpRequestDelegate = HttpRequestDelegate()

    /**
     * This same list instance is passed to the bridge in init; all access from add, remove and
     * hasCallbacks locks on it.
     */
    private val callbacks: MutableList<KlarnaPaymentViewCallback> by lazy { mutableListOf<KlarnaPaymentViewCallback>() }

    /**
     * Starts true; setAvailable warns if it is moved back to true after becoming false.
     */
    private var available: Boolean = true

    init {
        // A missing application context throws into the catch below, which skips
        // releaseControllers and only logs, so construction still goes on.
        try {
            if (KlarnaMobileSDKCommon.application?.applicationContext == null) {
                throw NullPointerException("Failed to retrieve application context")
            }
            assetsController.releaseControllers()
        } catch (th: Throwable) {
            val errorMessage = "Failed to initialize assets, error: ${th.message}"
            KlarnaLogger.log(this, errorMessage)
        }

        ComponentAccessor.logEvent(
            this,
            ComponentAccessor.eventBuilder(
                this,
                AnalyticsEvents.Event.PAYMENTS_CONTROLLER_INIT
            ).addPaymentView(paymentView)
                .addWebView(webView)
        )

        // The WebView is registered under the payment view's identifier before the bridge is reset
        // and given its components and delegates.
        paymentBridge.addWebView(webView, paymentView.getIdentifier())
        paymentBridge.reset()
        // Set integration components (views etc.)
        paymentBridge.setIntegrationComponents(
            PaymentComponents(
                WeakReference(paymentView),
                WeakReference(webView),
                callbacks
            )
        )
        // Set native delegates
        paymentBridge.setNativeDelegate(paymentsResponseDelegate)
        // Each delegate is registered separately. paymentsResponseDelegate is also the one that
        // addCallback and removeCallback keep in step with the local list.
        paymentBridge.setNativeDelegate(handshakeDelegate)
        paymentBridge.setNativeDelegate(internalBrowserDelegate)
        paymentBridge.setNativeDelegate(externalAppDelegate)
        paymentBridge.setNativeDelegate(persistenceDelegate)
        paymentBridge.setNativeDelegate(externalBrowserDelegate)
        paymentBridge.setNativeDelegate(loggingDelegate)
        paymentBridge.setNativeDelegate(separateFullscreenDelegate)
        paymentBridge.setNativeDelegate(sdkMovingFullscreenDelegate)
        paymentBridge.setNativeDelegate(experimentsDelegate)
        paymentBridge.setNativeDelegate(apiFeaturesDelegate)
        paymentBridge.setNativeDelegate(componentStatusDelegate)
        paymentBridge.setNativeDelegate(httpRequestDelegate)


        // The clients are created only after the bridge is set up, and the URL client gets this
        // controller as its parent component.
        webViewClient = PaymentViewUrlWebViewClient(paymentBridge, paymentView)
        webViewClient.parentComponent = this
        webChromeClient = PaymentChromeClient(this)

        // Attaching the WebView, setting its clients and loading the wrapper page all happen only
        // when the WebView has no parent yet; otherwise none of these steps runs.
        if (webView.parent == null) {
            webView.webViewClient = webViewClient
            webView.webChromeClient = webChromeClient
            // INVISIBLE keeps the view in layout at full size while hiding it.
            webView.visibility = View.INVISIBLE
            paymentView.addView(
                webView,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            // Path of the local wrapper page, null when no application context is available
            val wrapperPath = runCatching {
                // Yields null when there is no application context, and also when building the
                // path throws, since the failure is logged and then dropped by getOrNull.
                KlarnaMobileSDKCommon.application?.applicationContext?.let {
                    File(
                        it.filesDir,
                        WebResource.IndexHtml.fallbackFileName
                    ).absolutePath
                }
            }.onFailure {
                KlarnaLogger.log(
                    KpWrapperComponent,
                    "Failed to open kp wrapper file, exception: ${it.message}"
                )
            }.getOrNull()
            if (wrapperPath != null) {
                val uriBuilder = Uri.parse("file://$wrapperPath").buildUpon()
                uriBuilder.appendQueryParameter("mockkp", "true")
                uriBuilder.appendQueryParameter("storeall", "true")
                uriBuilder.appendQueryParameter("loglevel", "0")
                uriBuilder.appendQueryParameter("endpoint", optionsController.environment.alternative.wrapperName)
                runCatching {
                    // File access is switched on before loading because the URL uses the file
                    // scheme. A failure in either call is only logged.
                    webView.settings.setAllowFileAccess(true)
                    webView.loadUrl(uriBuilder.build().toString())
                }.onFailure {
                    KlarnaLogger.log(
                        this@PaymentViewController,
                        "Failed to load url, exception: ${it.message}"
                    )
                }
            } else {
                // In this branch no page is loaded at all; the failure is only logged.
                KlarnaLogger.log(
                    this,
                    "Failed to get wrapper path, unable to initialize Klarna Payments. This is a fatal error."
                )
            }
        }
    }

    fun isReturned(): Boolean {
        return returned
    }

    /**
     * A null action is ignored and no state changes.
     */
    fun updateActionState(action: PaymentStep?, state: ActionState) {
        action?.let { actionStateStore.updateState(action, state) }
    }

    fun notifyError(view: KlarnaPaymentView, error: KlarnaPaymentsSDKError) {
        // Every registered callback receives the error in the order it was added.
        callbacks.forEach {
            it.onErrorOccurred(view, error)
        }
    }

    fun addCallback(callback: KlarnaPaymentViewCallback) {
        synchronized(callbacks) {
            // The delegate is told on every call, while the local list below skips a callback it
            // already holds.
            paymentsResponseDelegate.addCallback(callback)
            if (!callbacks.contains(callback)) {
                callbacks.add(callback)
            }
        }
    }

    fun handleMessage(message: WebViewMessage) {
        // A missing actionType, or a name that fromName does not map to a step, leaves all states
        // unchanged; the message is still sent either way.
        message.params["actionType"]?.let {
            PaymentStep.fromName(it)?.let { updateActionState(it, ActionState.PENDING) }
        }
        paymentBridge.sendMessage(message)
    }

    fun setAvailable(value: Boolean) {
        // For example, true → false logs only the change event, and a later false → true logs this
        // warning plus the change event, and the value still becomes true.
        if (!this.available && value) {
            ComponentAccessor.logEvent(
                this,
                ComponentAccessor.createWarning(
                    this,
                    "isAvailableCanNotBecomeTrueOnceBecomeFalse",
                    "Once `isAvailable` becomes false, it will not become true again."
                )
            )
        }

        // Setting the value it already has logs nothing.
        if (this.available != value) {
            ComponentAccessor.logEvent(
                this, ComponentAccessor.eventBuilder(
                    this, AnalyticsEvents.Event.PAYMENT_VIEW_AVAILABILITY_CHANGED
                ).addPaymentView(paymentView)
            )
        }

        this.available = value
    }

    fun removeCallback(callback: KlarnaPaymentViewCallback) {
        synchronized(callbacks) {
            // Removed from both places that addCallback filled.
            paymentsResponseDelegate.removeCallback(callback)
            callbacks.remove(callback)
        }
    }

    fun handleReturnUrl(returnURL: String) {
        // The URL is passed to the bridge unchanged.
        paymentBridge.handleReturnUrl(returnURL)
    }

    fun setReturned(value: Boolean) {
        returned = value
    }

    fun hasCallbacks(): Boolean {
        // Locks the list so the check cannot interleave with addCallback or removeCallback.
        synchronized(callbacks) { return callbacks.isNotEmpty() }
    }

    fun isAvailable(): Boolean = available
}
