/*
 * Declares nested Query and Endpoint classes that hold only empty companion objects.
 */
package com.veldevan.shop.network.awin

class AwinConversionTrackingAPI {
    class Query {
        companion object
    }

    class Endpoint {
        companion object
    }

    companion object
}
