package com.selviren.mobile.sdk.core.message

/**
 * Data class, so equality and hash code cover action and payload. Changing either var changes the
 * hash of an instance already held in a hash-based collection.
 */
internal data class Message(var action: String, var payload: Map<String, String>)
