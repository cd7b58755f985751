/*
 * Declares an event processor with only an empty companion object.
 */
package com.veldevan.shop.profiler

class AuthActionProcessor : EventProcessor {
    companion object
}
