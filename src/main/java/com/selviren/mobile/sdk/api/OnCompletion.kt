/*
 * Single abstract method, so Java code can pass a lambda for it.
 */
package com.selviren.mobile.sdk.api

/**
 * Handed to the host with an event; the host runs it when it has handled the event.
 */
interface OnCompletion {
    fun run()
}
