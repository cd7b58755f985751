/*
 * An open error type whose toString lists all three fields on one line, such as (name=x,
 * message=y, isFatal=true).
 */
package com.selviren.mobile.sdk

/**
 * An error reported by one of the SDK's views: its [name], a [message] and whether the view can no
 * longer be used.
 */
open class KlarnaMobileSDKError(
    val name: String,
    val message: String,
    val isFatal: Boolean
) {
    override fun toString(): String = "KlarnaMobileSDKError(name=$name, message=$message, isFatal=$isFatal)"
}
