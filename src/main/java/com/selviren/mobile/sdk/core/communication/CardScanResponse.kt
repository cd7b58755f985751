package com.selviren.mobile.sdk.core.communication

import com.google.gson.annotations.SerializedName

/**
 * Answer to the web content's card scan request: the card read, or nulls when none was.
 */
internal data class CardScanResponse(
    @SerializedName("requestId") var requestId: String?,
    @SerializedName("cardNumber") val cardNumber: String?,
    @SerializedName("cardExpiryMonth") val cardExpiryMonth: String?,
    @SerializedName("cardExpiryYear") val cardExpiryYear: String?,
    @SerializedName("cardHolderName") val cardHolderName: String?
)
