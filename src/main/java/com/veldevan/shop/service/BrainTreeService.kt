/*
 * Keeps the Braintree client token, the Braintree and PayPal clients built from it, and the PayPal
 * nonce of a checkout, as state held by one process-wide shared instance. initClient stores the
 * token and builds clients, either on Controller.getInstance() as context or, for checkout, on an
 * activity together with a PayPal client. reset drops all of it. The several getters and setters
 * named after the nonce and the clients all read or write the same few fields.
 */
package com.veldevan.shop.service

import android.content.Context
import androidx.fragment.app.FragmentActivity
import com.braintreepayments.api.BraintreeClient
import com.braintreepayments.api.PayPalAccountNonce
import com.braintreepayments.api.PayPalClient
import com.veldevan.shop.Controller
import com.veldevan.shop.model.DataObject

/**
 * Holds the Braintree client token fetched from ATG (`/token`), the Braintree and PayPal clients
 * built from it, and the PayPal nonce of the current checkout until it is sent to ATG.
 */
class BrainTreeService : IService {

    /**
     * The token and the clients can be set only through initClient, setUp and reset.
     */
    var clientToken: String? = null
        private set

    var braintreeClient: BraintreeClient? = null
        private set

    var paypalClient: PayPalClient? = null
        private set

    /**
     * Written by the checkout screens either directly or through nonce and setPayPalNonce, and
     * cleared by reset.
     */
    var payPalAccountNonce: PayPalAccountNonce? = null

    /** The same nonce, under the names the checkout screens use. */
    var nonce: PayPalAccountNonce?
        get() = payPalAccountNonce
        set(value) {
            payPalAccountNonce = value
        }

    val payPalNonce: PayPalAccountNonce?
        get() = payPalAccountNonce

    fun setPayPalNonce(nonce: PayPalAccountNonce?) {
        payPalAccountNonce = nonce
    }

    fun clientToken(): String? = clientToken

    fun getPayPalClient(): PayPalClient? = paypalClient

    /**
     * Keeps the client token read from ATG; a client on the application context is built from
     * it, so a missing token leaves no client.
     */
    fun initClient(token: String?) {
        clientToken = token
        // A null token clears braintreeClient but leaves paypalClient as it was, so a PayPal
        // client from an earlier activity setup stays in place.
        braintreeClient = token?.let { BraintreeClient(Controller.getInstance(), it) }
    }

    /**
     * Builds the clients for the checkout screen: the browser switch back from PayPal returns to
     * this activity, and the screen hands its result to the PayPal client.
     */
    fun initClient(activity: FragmentActivity, token: String) {
        clientToken = token
        // The Braintree client is built before the PayPal client, because the PayPal client is
        // made from it.
        val client = BraintreeClient(activity, token)
        braintreeClient = client
        paypalClient = PayPalClient(client)
    }

    fun setUp(activity: FragmentActivity, token: String) = initClient(activity, token)

    /** Ends the PayPal attempt: clients, token and nonce are dropped. */
    fun reset() {
        clientToken = null
        braintreeClient = null
        paypalClient = null
        payPalAccountNonce = null
    }

    /**
     * The lifecycle callbacks are empty, so state changes only through the calls above.
     */
    override fun initialize(context: Context) {}
    override fun start() {}
    override fun resume() {}
    override fun pause() {}
    override fun detach() {}
    override fun release() {}
    override fun onDataChanged(postExecute: Boolean, delta: DataObject) {}

    companion object {
        /** Replaced by ServiceStateManager on each start of the services. */
        var shared: BrainTreeService = BrainTreeService()
            /**
             * Only setInstance replaces the shared instance.
             */
            private set

        @JvmStatic
        fun setInstance(service: BrainTreeService) {
            shared = service
        }

        val instance: BrainTreeService
            /**
             * The getter is named requireInstance for Java, since the default name getInstance
             * would clash with the getInstance function below.
             */
            @JvmName("requireInstance") get() = shared

        @JvmStatic
        fun getInstance(): BrainTreeService = shared
    }
}
