/*
 * Extends the SDK's KlarnaPaymentView and acts as its own callback, turning SDK events into three
 * optional Kotlin callbacks. The callback is registered on attach and removed on detach, and after
 * inflation the payment category comes from Config. A caller passes a token to
 * initializeWithToken; onInitialized then calls load(null), and onLoaded fires
 * loadedActionCallback. The order methods turn an Order into JSON through KlarnaPayload and Gson,
 * and authorization results reach the caller through onAuthorized.
 */
package com.veldevan.shop.ui.view

import android.content.Context
import android.util.AttributeSet
import com.google.gson.Gson
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentView
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentViewCallback
import com.selviren.mobile.sdk.api.payments.KlarnaPaymentsSDKError
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.R
import com.veldevan.shop.model.Config
import com.veldevan.shop.model.Order
import com.veldevan.shop.network.klarna.KlarnaPayload
import com.veldevan.shop.util.LoggerKt.Companion as companion

class LuluKlarnaPaymentView : KlarnaPaymentView, KlarnaPaymentViewCallback {

    /**
     * Each callback receives this view; the authorized one also gets the approval flag and the
     * token, if any.
     */
    var loadedActionCallback: ((LuluKlarnaPaymentView) -> Unit)? = null
    var authorizedActionCallback: ((LuluKlarnaPaymentView, Boolean, String?) -> Unit)? = null
    var failedActionCallback: ((LuluKlarnaPaymentView, AppError) -> Unit)? = null

    /**
     * Passed to the SDK as the return URL by initializeWithToken.
     */
    private var returnUrl: String? = "shopapp://*.shop.example"

    constructor(context: Context): super(context) {
    }
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
    }

///---------------------------------
/// Overrides / Lifecycle
///---------------------------------

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        registerPaymentViewCallback(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        unregisterPaymentViewCallback(this)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        setCategory(Config.instance.getKlarnaPaymentMethodCategory())
    }

///---------------------------------
/// Action
///---------------------------------

    fun loadPaymentWithOrder(order: Order) {
        // When the payload cannot be built, the error is logged and nothing is loaded, so no
        // callback fires.
        val payloadJson = buildPayloadJson(order, false) ?: return
        load(payloadJson)
    }

    fun reviewPaymentWithOrder(order: Order) {
        val payloadJson = buildPayloadJson(order, true) ?: return
        // Authorizes with the review payload, and the SDK reports the result through onAuthorized.
        authorize(false, payloadJson)
    }

    fun initializeWithToken(token: String) {
        initialize(token, returnUrl)
    }

///---------------------------------
/// Helpers
///---------------------------------

    private fun buildPayloadJson(order: Order, isReview: Boolean): String? {
        // Any exception from building or serialising the payload is logged and turned into null.
        return try {
            val payload = KlarnaPayload(order, isReview)
            val payloadMap = payload.toMap()
            Gson().toJson(payloadMap)
        } catch (exception: Exception) {
            Logger.e(companion.callerTag, null, exception)
            null
        }
    }

///---------------------------------
/// KlarnaPaymentViewCallback
///---------------------------------

    override fun onLoaded(klarnaPayView: KlarnaPaymentView) {
        companion.debug("sdk loaded ${Thread.currentThread().stackTrace.toList().map { it.className }}")
        loadedActionCallback?.invoke(this)
    }

    override fun onFinalized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?) {
        // Only whether a token exists is logged, never its value.
        companion.debug("onFinalized approved $approved authToken: ${if (authToken != null) "[redacted]" else null}")
    }

    override fun onErrorOccurred(klarnaPayView: KlarnaPaymentView, error: KlarnaPaymentsSDKError) {
        companion.debug("onError ${error.message}")
        failedActionCallback?.let {
            // Fatal errors get the general message; other errors get the qualification message.
            val userMessage =
                if (error.isFatal) context.getString(R.string.klarna_error)
                else context.getString(R.string.klarna_qualification_error)
            val appError =
                AppError(userMessage, "error.app.klarna", "klarna_payment_view_error", error.message, true)
            it(this, appError)
        }
    }

    override fun onInitialized(klarnaPayView: KlarnaPaymentView) {
        companion.debug("sdk initialized")
        // After initialization, loading starts with no payload.
        load(null)
    }

    override fun onReauthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?) {
        companion.debug("reauthorized approved $approved authToken: ${if (authToken != null) "[redacted]" else null}")
    }

    override fun onAuthorized(klarnaPayView: KlarnaPaymentView, approved: Boolean, authToken: String?, activateReview: Boolean?) {
        // The activateReview flag is not passed on to the caller.
        authorizedActionCallback?.invoke(this, approved, authToken)
    }

    override fun onLoadPaymentReview(klarnaPayView: KlarnaPaymentView, showForm: Boolean) {
        companion.debug("onLoadPaymentReview showForm: $showForm")
    }
}
