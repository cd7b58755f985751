/*
 * Public payment view that turns host calls into messages for one PaymentViewController.
 * Construction records the Application in KlarnaMobileSDKCommon if none is set, then builds the
 * controller against ALTERNATIVE_1. The host's category goes out with every load and authorize.
 * The loaded flag is written only from inside the SDK, and callbacks register straight on the
 * controller.
 */
package com.selviren.mobile.sdk.api.payments

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint
import com.selviren.mobile.sdk.bridge.PaymentViewAbstraction
import com.selviren.mobile.sdk.payments.PaymentView
import com.selviren.mobile.sdk.payments.controller.MessageFactory
import com.selviren.mobile.sdk.payments.controller.PaymentViewController

/**
 * The payment view: a web view running the bundled wrapper page, driven by initialize, load and
 * authorize. Results go to the registered [KlarnaPaymentViewCallback]s.
 */
open class KlarnaPaymentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PaymentViewAbstraction(context, attrs, defStyleAttr) {

    private var category: String? = null

    private var loaded: Boolean = false

    /**
     * Null only while the controller is being made: it already reads this view then.
     */
    private var controllerRef: PaymentViewController? = null

    /**
     * Declared before init, so it already exists while PaymentViewController's constructor runs
     * and the controller can reach it then; its getter yields null until controllerRef is
     * assigned.
     */
    internal override val paymentView: PaymentView? = object : PaymentView {
        override fun getPaymentViewController(): PaymentViewController? = controllerRef
    }

    private val controller: PaymentViewController

    init {
        // Only the first view whose context gives an Application sets it; the as? cast leaves it
        // null when applicationContext is some other type.
        if (KlarnaMobileSDKCommon.application == null) {
            KlarnaMobileSDKCommon.application = context.applicationContext as? Application
        }
        controller = PaymentViewController(this, KlarnaResourceEndpoint.ALTERNATIVE_1)
        // Assigned after the constructor returns, so isAvailable answers true while the controller
        // is still being built.
        controllerRef = controller
    }

    /**
     * View id as text, e.g. id 42 gives "42"; null when no id was set.
     */
    override fun getIdentifier(): String? = if (id != NO_ID) id.toString() else null

    override fun getCategory(): String? = category

    fun setCategory(category: String?) {
        this.category = category
    }

    override fun isAvailable(): Boolean = controllerRef?.isAvailable() ?: true

    override fun isLoaded(): Boolean = loaded

    internal fun setLoaded(value: Boolean) {
        loaded = value
    }

    fun registerPaymentViewCallback(callback: KlarnaPaymentViewCallback) {
        controller.addCallback(callback)
    }

    fun unregisterPaymentViewCallback(callback: KlarnaPaymentViewCallback) {
        controller.removeCallback(callback)
    }

    /**
     * Initializes the session with its [clientToken]; [returnUrl] is where third-party apps return
     * to.
     */
    fun initialize(clientToken: String, returnUrl: String?) {
        // A null returnUrl goes out as an empty string.
        controller.handleMessage(MessageFactory.initializeMessage(clientToken, returnUrl ?: ""))
    }

    /**
     * Loads the payment form of the category, with optional session data as JSON text.
     */
    fun load(sessionData: String?) {
        // Without setCategory, the category goes out as an empty string; authorize does the same.
        controller.handleMessage(MessageFactory.loadMessage(controller, category ?: "", sessionData))
    }

    /**
     * Authorizes the session, with optional session data as JSON text.
     */
    fun authorize(autoFinalize: Boolean, sessionData: String?) {
        controller.handleMessage(MessageFactory.authorizeMessage(controller, category ?: "", sessionData, autoFinalize))
    }
}
