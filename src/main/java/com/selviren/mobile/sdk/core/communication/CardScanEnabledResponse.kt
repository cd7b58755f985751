package com.selviren.mobile.sdk.core.communication

import com.google.gson.annotations.SerializedName

/**
 * Answer to the web content's question whether cards can be scanned.
 */
internal data class CardScanEnabledResponse(
    @SerializedName("requestId") val requestId: String?,
    @SerializedName("isEnabled") val isEnabled: Boolean
)
