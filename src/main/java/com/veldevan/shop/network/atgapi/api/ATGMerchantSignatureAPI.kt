/*
 * Declares an empty singleton object with no members, state or behavior.
 */
package com.veldevan.shop.network.atgapi.api

object ATGMerchantSignatureAPI
