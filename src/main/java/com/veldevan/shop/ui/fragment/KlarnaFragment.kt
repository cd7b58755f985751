/*
 * Runs a payment authorization for the current bag inside a payment view and hands the outcome to
 * KlarnaService.result, usually closing the screen afterwards. onViewCreated shows progress, wires
 * the view's loaded, authorized and failed callbacks, then after a 500 ms main-thread delay
 * initializes the view with the cached token, or fails at once when there is none. Each load
 * callback waits another 500 ms, then loads the order the first time and reviews it on later
 * loads, as tracked by loaded. Failure, approval and the toolbar home button each pass a token or
 * an error to KlarnaService.result.
 */
package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import app.gateway.TextUtils2

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.kernel.AppError
import com.veldevan.shop.R
import com.veldevan.shop.databinding.KlarnaAuthorizationFragmentBinding
import com.veldevan.shop.model.Order
import com.veldevan.shop.service.KlarnaService
import com.veldevan.shop.ui.view.LuluKlarnaPaymentView
import com.veldevan.shop.util.LoggerKt

class KlarnaFragment : BaseFragment() {

    /**
     * Cleared in onDestroy; every view access goes through safe calls, so delayed callbacks that
     * run later become no-ops for binding-based work.
     */
    private var binding: KlarnaAuthorizationFragmentBinding? = null

    /**
     * False until the first onLoaded callback runs; after that, further loads call
     * reviewPaymentWithOrder instead of loadPaymentWithOrder.
     */
    private var loaded: Boolean = false

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * Read from the service on first access only, then kept for the fragment's life.
     */
    private val klarnaToken by lazy { KlarnaService.instanceLazy.token }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = KlarnaAuthorizationFragmentBinding.inflate(inflater, container, false)
        showMessage("")
        return binding?.root!!
    }

    override fun onDestroy() {
        binding = null
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // Home reports a null token with an unauthorized error but does not route to "/close";
            // super still handles the item.
            KlarnaService.instanceLazy.result(null,
                AppError(getString(com.veldevan.shop.R.string.klarna_payment_message_unauthorized)))
        }
        return super.onOptionsItemSelected(item)
    }

    private fun finishWithError(e: AppError?) {
        // Used when the caller passes null, as on the missing-token path.
        val defaultError = AppError(context!!.getString(R.string.order_place_failed))
        KlarnaService.instanceLazy.result(null, e ?: defaultError)
        AppHelpers.openRoute("/close", this, null, 2)
    }

    private fun getOrder(): Order? {
        return TextUtils2.getCurrentBag(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding?.progressIndicator?.show()
        binding?.paymentView?.loadedActionCallback = this::onLoaded
        binding?.paymentView?.authorizedActionCallback = this::onApproved
        binding?.paymentView?.failedActionCallback = this::onFailed

        val token = klarnaToken
        // A missing token ends the flow before any delayed initialization is posted.
        if (token == null) {
            finishWithError(null)
        } else {
            handler.postDelayed({ runOnUi { binding?.paymentView?.initializeWithToken(token) } }, 500)
        }
    }

    private fun runOnUi(callback: () -> Unit) {
        // With no attached activity the callback is dropped.
        activity?.runOnUiThread { callback() }
    }

    private fun onFailed(view: LuluKlarnaPaymentView, exception: AppError) {
        LoggerKt.error(exception.getLocalizedMessage())
        finishWithError(exception)
    }

    private fun onLoaded(view: LuluKlarnaPaymentView) {
        handler.postDelayed({
            runOnUi {
                val order = getOrder()
                if (order == null) {
                    finishWithError(AppError(getString(R.string.order_place_failed)))
                } else {
                    if (!loaded) {
                        view.loadPaymentWithOrder(order)
                    } else {
                        view.reviewPaymentWithOrder(order)
                    }
                }
                // Set even when the order is missing, so a later load would choose the review
                // branch.
                loaded = true
                binding?.progressIndicator?.hide()
            }
        }, 500)
    }


    private fun onApproved(
        view: LuluKlarnaPaymentView,
        authorized: Boolean,
        token: String?
    ) {
        // The token is passed through either way; only the error depends on authorized.
        val error =  if (!authorized)
                AppError(getString(com.veldevan.shop.R.string.klarna_payment_message_unauthorized))
                         else null
        KlarnaService.instanceLazy.result(token, error)
        AppHelpers.openRoute("/close", this, null, 2)
    }

    override fun getPageName(): String {
        return className
    }

    companion object {
        private val className = KlarnaFragment::class.java.simpleName
    }
}
