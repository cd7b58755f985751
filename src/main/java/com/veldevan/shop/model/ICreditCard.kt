/*
 * Read-only credit card fields: number, type, expiry, holder, security code and issuer.
 */
package com.veldevan.shop.model

interface ICreditCard {
    val cardNumber: String?
    val cardType: CreditCardType?
    val expiryDate: String?
    val holderName: String?
    val securityCode: String?
    val issuer: String?
}
