/*
 * Describes a signing request as an AuthAction built from a parent action and an optional
 * callback, carrying the merchant reference code and signature type; signature, signed fields and
 * access key start null and can be set after construction.
 */
package com.veldevan.shop.network.cybersource

import com.veldevan.shop.network.AuthAction

class SignatureAction(
    referenceCode: String? = null,
    val merchantReferenceCode: String,
    val signatureType: SignatureType,
    parent: AuthAction,
    callback: AuthAction.Callback? = null
): AuthAction(parent, callback) {
    var signature: String? = null
    // referenceCode is stored as passed to the constructor
    val referenceCode: String? = referenceCode
    var signedFields: String? = null
    var accessKey: String? = null

    enum class SignatureType {
        mpos,
        ecom
    }
}
