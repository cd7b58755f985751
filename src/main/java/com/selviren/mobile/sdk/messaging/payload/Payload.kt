/*
 * The contract for an analytics payload: a group name and its values as a map of strings.
 */
package com.selviren.mobile.sdk.messaging.payload

/**
 * A named group of values of an analytics event.
 */
interface Payload {
    val name: String

    fun toMap(): Map<String, String?>
}
