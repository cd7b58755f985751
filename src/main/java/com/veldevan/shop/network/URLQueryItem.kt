/*
 * Holds one query parameter, a key and a value that may be null. Equality and hashing use both
 * fields, and two null values count as equal.
 */
package com.veldevan.shop.network

class URLQueryItem(val key: String, val value: String?) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is URLQueryItem) return false

        if (key != other.key) return false
        if (value != other.value) return false

        return true
    }

    override fun hashCode(): Int {
        var result = key.hashCode()
        result = 31 * result + (value?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        val builder = StringBuilder("URLQueryItem(")
        builder.append("key=$key")
        builder.append(", value=$value")
        builder.append(')')
        return builder.toString()
    }
}
