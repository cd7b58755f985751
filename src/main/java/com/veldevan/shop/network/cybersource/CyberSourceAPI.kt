/*
 * Nests empty Value and Field classes, each holding only an empty companion object.
 */
package com.veldevan.shop.network.cybersource

class CyberSourceAPI {
    class Value {
        companion object
    }

    class Field {
        companion object
    }
}
