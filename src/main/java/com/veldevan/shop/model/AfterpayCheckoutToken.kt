/*
 * Keeps only token and redirectCheckoutUrl as properties; the other constructor arguments are not
 * stored.
 */
package com.veldevan.shop.model

import java.util.Date

class AfterpayCheckoutToken(
    merchantRedirectConfirmUrl: String,
    merchantRedirectCancelUrl: String,

    val token: String,
    expires: Date?,

    val redirectCheckoutUrl: String,
)
