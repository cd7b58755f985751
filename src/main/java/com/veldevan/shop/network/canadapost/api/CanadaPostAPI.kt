/*
 * Holds shared Canada Post constants and the single check that turns an error-shaped response item
 * into an AppError.
 */
package com.veldevan.shop.network.canadapost.api

import com.veldevan.kernel.AppError
import com.veldevan.kernel.JsonUtil
import org.json.JSONObject

/**
 * High level API which parses the responses from CanadaPost API
 */
object CanadaPostAPI {

    object Failure {
        const val Unknown = "error.app.canadapost"
    }

    /**
     * Returns an AppError only when the item has a non-null Error string, and keeps the whole item
     * as text in it; otherwise returns null.
     */
    fun errorFrom(data: JSONObject?, sessionKey: String): AppError? {
        var error: AppError? = null
        if (JsonUtil.getString(data, Field.Error) != null) {
            error = AppError(sessionKey, Failure.Unknown, Value.Unknown, data.toString())
        }
        return error
    }

    object Field {
        const val Error = "Error"
    }

    object Query {}

    object Value {
        const val Unknown = "unknown"
    }
}
