/*
 * Carries an error flag, an ATGAPI error code and optional message.
 */
package com.veldevan.shop.network.atgapi.api

class AtgApiErrorStatus (val hasError: Boolean,
                         val errorCode: ATGAPI.ErrorCode,
                         val errorMessage: String?)
