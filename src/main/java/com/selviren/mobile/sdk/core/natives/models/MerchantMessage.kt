/*
 * Builds a merchant message from string parameters. Both flags are true only when their text is
 * exactly "true".
 */
package com.selviren.mobile.sdk.core.natives.models

/**
 * A message the web content sends on to the merchant: its [type], [status] and whether it is
 * answered later ([isAsync]).
 */
internal data class MerchantMessage(
    val type: String,
    val status: String,
    val data: Boolean,
    val isAsync: Boolean
) {
    companion object {
        /**
         * Null when the type or status is missing.
         */
        fun fromParams(params: Map<String, String>): MerchantMessage? {
            val type = params["type"] ?: return null
            val status = params["status"] ?: return null
            // Any other text, such as "True", "1" or a missing key, gives false for data and
            // isAsync.
            return MerchantMessage(type, status, params["data"] == "true", params["isAsync"] == "true")
        }
    }
}
