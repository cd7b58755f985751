/*
 * Callback for a finished event; as a fun interface it can be a lambda.
 */
package com.veldevan.shop.profiler

fun interface OnEventCompleteListener {
    fun onEventComplete(event: Event)
}
