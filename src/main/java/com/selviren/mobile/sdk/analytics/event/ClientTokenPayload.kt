/*
 * Holds three optional strings that Gson maps from the JSON keys session_id, purchase_country and
 * merchant_name. The fields are private vals initialised to null, and nothing in the class assigns
 * them, so any values come from Gson's reflective deserialisation. equals, hashCode and toString
 * all use the three fields.
 */
package com.selviren.mobile.sdk.analytics.event

import com.google.gson.annotations.SerializedName

internal class ClientTokenPayload {

    @SerializedName("session_id")
    private val sessionId: String? = null

    @SerializedName("purchase_country")
    private val purchaseCountry: String? = null

    @SerializedName("merchant_name")
    private val merchantName: String? = null

    @SuppressWarnings(
        "all",
        "detekt.complexity.ComplexCondition"
    )
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ClientTokenPayload) return false
        if (sessionId != other.sessionId) return false
        if (purchaseCountry != other.purchaseCountry) return false
        if (merchantName != other.merchantName) return false
        return true
    }

    @SuppressWarnings("all")
    override fun hashCode(): Int {
        // Starting from 0 means an instance whose three fields are all null hashes to 0.
        var result = 0
        result = 31 * result + (sessionId?.hashCode() ?: 0)
        result = 31 * result + (purchaseCountry?.hashCode() ?: 0)
        result = 31 * result + (merchantName?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "ClientTokenPayload(" +
            "sessionId=$sessionId, " +
            "purchaseCountry=$purchaseCountry, " +
            "merchantName=$merchantName" +
            ")"
    }
}
