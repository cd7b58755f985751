/*
 * Wraps a dot-separated token: the constructor rejects anything splitBy does not divide into
 * exactly three parts and fills a claims object. getExpiration then reads the exp date from that
 * object through AppHelpers.getDate.
 */
package com.veldevan.shop.network

import com.selviren.mobile.sdk.a.d.h.AppHelpers
import com.veldevan.shop.util.splitBy
import org.json.JSONObject
import java.util.Date

class JWT {
    private val claims: JSONObject

    constructor(token: String) {
        val parts = token.splitBy(".")
        if (parts.size != 3) {
            // The thrown message names the class, not the token.
            throw Exception("Invalid ${JWT::class.java.name}")
        }
        val headers = parts[0].let {
            JSONObject().apply {
                // TODO: Get the headers decoded
            }
        }

        this.claims = parts[1].let {
            JSONObject().apply {
                // TODO: Get the claims decoded
            }
        }

        var signature = parts[2]
    }

    fun getExpiration() : Date? { // When does the JWT Expire
        return AppHelpers.getDate(this.claims, "exp")
    }

    companion object
}
