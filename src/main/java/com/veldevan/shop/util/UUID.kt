/*
 * Each generate call returns a new random UUID in its standard text form.
 */
package com.veldevan.shop.util

class UUID {
    fun generate(): String {
        return java.util.UUID.randomUUID().toString()
    }
}
