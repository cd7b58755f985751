package com.veldevan.shop.network.canadapost.api

import com.selviren.mobile.sdk.a.d.h.b_2
import com.veldevan.kernel.AppError
import org.json.JSONObject

/**
 * High level API which parses the responses from CanadaPost API
 */
object CanadaPostAPI {

    object Failure {
        const val Unknown = "error.app.canadapost"
    }

    /**
     * Yields an AppError carrying the whole item as JSON text when the Field.Error lookup on it is
     * non-null; otherwise returns null.
     */
    fun errorFrom(data: JSONObject?, sessionKey: String): AppError? {
        var error: AppError? = null
        if (b_2.o0(data, Field.Error) != null) {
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
