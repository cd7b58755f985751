package com.veldevan.shop.network.atgapi.api

/**
 * Read-only outcome of an ATG API call: error flag, code and optional message.
 */
class AtgApiErrorStatus (private val hasError: Boolean,
                         private val errorCode: ATGAPI.ErrorCode,
                         private val errorMessage: String?) {
    fun getErrorCode(): ATGAPI.ErrorCode {
        return errorCode
    }

    fun getErrorMessage(): String? {
        return errorMessage
    }

    fun getHasError(): Boolean {
        return hasError
    }
}
