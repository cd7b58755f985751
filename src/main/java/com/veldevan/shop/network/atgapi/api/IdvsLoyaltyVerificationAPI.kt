/*
 * Declares empty nested holder classes, each with only an empty companion object.
 */
package com.veldevan.shop.network.atgapi.api

class IdvsLoyaltyVerificationAPI {

    class QueryItemName {

        companion object
    }

    class Field {

        companion object
    }

    class EndPoint {

        companion object
    }

    class ErrorCode {

        companion object
    }

    companion object
}
