package com.veldevan.shop.ui.fragment

import android.os.Bundle
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.veldevan.kernel.AppError
import com.veldevan.shop.Controller
import com.veldevan.shop.Route
import com.veldevan.shop.model.Config
import com.veldevan.shop.network.Network
import com.veldevan.shop.network.NetworkStatus
import com.veldevan.shop.ui.activity.BaseActivity
import com.veldevan.shop.util.CallingContext

/**
 * Fragment that hosts the Afterpay web checkout.
 */
class AfterpayWebFragment : WebFragment() {

    /**
     * Stays false unless the confirm redirect is seen, so leaving the screen any other way reports
     * the payment as not confirmed.
     */
    private var paymentConfirmed = false

    override fun createWebViewClient(): WebViewClient = AfterpayWebViewClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Update our route's authority with an error status if the redirect url is missing
        val redirectUrl = route?.targetUrl
        // Without a target URL there is nothing to load, so the route's authority is resumed with
        // an error right away. onDestroy still resumes it again later.
        if (redirectUrl == null) {
            Network.getInstance().findAuthority(route?.authority)
                    ?.resumeSuspended(false, AppError("Afterpay redirect URL missing", "afterpay_missing_redirect_url"))
        }

        // Hide the toolbar
        (hostActivity as? BaseActivity)?.toolbar?.visibility = View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()

        // Runs on every exit path: confirm, cancel, back, or system teardown. It hands the final
        // paymentConfirmed value to the suspended authority.
        Network.getInstance().findAuthority(route?.authority)
                ?.resumeSuspended(paymentConfirmed, null)
    }

    /**
     * A custom [WebViewClient] that handles the Afterpay redirect urls.
     */
    private inner class AfterpayWebViewClient : WebViewClient() {

        override fun onPageFinished(webView: WebView, url: String) {
            dismissProgressDialog()
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            super.onReceivedError(view, request, error)
            dismissProgressDialog()

            // Mark a reload as pending when the error happened without a network connection.
            if (!NetworkStatus.isNetworkAvailable()) {
                // Only errors that happen while offline mark a reload. Errors while connected
                // leave reloadPending unchanged.
                setReloadPending(true)
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // If the current url matches one of the configured Afterpay redirect urls, record the result
            // of the Afterpay transaction (confirmed v. cancelled) and close the screen.
            val cancelRedirectUrl = Config.instance.atgAfterpayRedirectCancelUrl
            val confirmRedirectUrl = Config.instance.atgAfterpayRedirectConfirmUrl
            val authority = Network.getInstance().findAuthority(route?.authority)
            // If either redirect URL or the authority is missing, return false so the WebView
            // loads the URL normally.
            if (cancelRedirectUrl == null || confirmRedirectUrl == null || authority == null) {
                return false
            }
            // Case-insensitive substring match. Cancel is checked first, so a URL containing both
            // redirect strings counts as cancelled.
            if (url.contains(cancelRedirectUrl, true)) {
                paymentConfirmed = false
                val closeRoute = Route("/close", CallingContext(this@AfterpayWebFragment))
                Controller.getInstance().handleRoute(closeRoute)
                return true
            } else if (url.contains(confirmRedirectUrl, true)) {
                paymentConfirmed = true
                val closeRoute = Route("/close", CallingContext(this@AfterpayWebFragment))
                Controller.getInstance().handleRoute(closeRoute)
                return true
            }
            return false
        }
    }
}
