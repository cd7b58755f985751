/*
 * Offers one card encryption entry point: it logs the merchant reference code and forwards every
 * argument to whichever wrapper the lazy field picked, and the answer comes back through the
 * caller's callback. The instance is kept in the companion so callers can reach it, and the
 * lifecycle methods do nothing.
 */
package com.veldevan.shop.service

import android.content.Context
import com.veldevan.kernel.AppError
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.DataObject

/**
 * Tokenises cards through the CyberSource in-app SDK. The key id is the merchant id and the public
 * key is the message signature that the payment service signed for this merchant reference code.
 * Under tests the fixed-answer wrapper stands in for the SDK.
 */
class CyberSourceService : IService {

    /**
     * Chosen once, on the first encryption, so the test flag must already be set by then; changing
     * the flag later does not switch wrappers.
     */
    private val cyberSource: ICyberSource by lazy {
        if (DebugService.isRunningInTest()) CyberSourceTestWrapper() else CyberSourceWrapper()
    }

    fun encryptPayment(
        creditCard: TokenizableCreditCard,
        keyId: String,
        merchantReferenceCode: String,
        publicKey: String,
        debugSkipLogging: Boolean,
        callback: ((String?, AppError?) -> Unit)?
    ) {
        if (!debugSkipLogging) {
            Logger.d(this, "encryptPayment for $merchantReferenceCode")
        }
        cyberSource.encryptPayment(creditCard, keyId, merchantReferenceCode, publicKey, false, callback)
    }

    override fun initialize(context: Context) {}
    override fun start() {}
    override fun resume() {}
    override fun pause() {}
    override fun detach() {}
    override fun release() {}
    override fun onDataChanged(postExecute: Boolean, delta: DataObject) {}

    companion object {
        private var shared: CyberSourceService? = null

        /** Set once by ServiceStateManager. */
        @JvmStatic
        fun setInstance(service: CyberSourceService?) {
            shared = service
        }

        @JvmStatic
        fun getInstance(): CyberSourceService? = shared

        /**
         * Throws NullPointerException until setInstance has been given a service; getInstance
         * returns null in that case instead.
         */
        val instance: CyberSourceService
            @JvmName("requireInstance") get() = shared!!
    }
}
