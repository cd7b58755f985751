/*
 * Value type whose equality compares its private value and count fields; hashCode returns a
 * constant, which stays consistent with equals, and toString yields a fixed text.
 */
package com.veldevan.shop.model

class Suggestion {

    private val value: String? = null
    private val count: Int? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) { return true }
        if (other !is Suggestion) { return false }
        val suggestion = other
        if (value != suggestion.value) { return false }
        if (count != suggestion.count) { return false }
        return true
    }

    override fun hashCode(): Int {
        return 0
    }

    override fun toString(): String {
        return "Suggestion(value=null, count=null)"
    }
}
