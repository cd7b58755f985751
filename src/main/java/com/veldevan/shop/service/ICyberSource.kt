/*
 * Contract for encrypting card payment data and reporting either a result string or an AppError
 * through an optional callback.
 */
package com.veldevan.shop.service

import com.veldevan.kernel.AppError

internal interface ICyberSource {
    fun encryptPayment(creditCard: TokenizableCreditCard, merchantId: String, merchantReferenceCode: String, passwordDigest: String, isMPos: Boolean, callback: ((String?, AppError?) -> Unit)?)
}
