/*
 * Stub ICyberSource that answers every request with a fixed string and no error, without
 * contacting anything.
 */
package com.veldevan.shop.service

import com.veldevan.kernel.AppError

internal class CyberSourceTestWrapper : ICyberSource {
    override fun encryptPayment(creditCard: TokenizableCreditCard, merchantId: String, merchantReferenceCode: String, passwordDigest: String, isMPos: Boolean, callback: ((String?, AppError?) -> Unit)?) {
        // Calls back synchronously and ignores all inputs; with a null callback nothing happens.
        callback?.invoke("Stubbed encrypted payment from CyberSourceTestWrapper", null)
    }
}
