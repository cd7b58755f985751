/*
 * Console output levels; ComponentAccessor.logDebug writes only at Verbose.
 */
package com.selviren.mobile.sdk.api

/**
 * How much the SDK writes to the console.
 */
enum class KlarnaLoggingLevel {
    Off,
    Error,
    Verbose
}
