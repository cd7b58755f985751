package com.selviren.mobile.sdk.core.message

/**
 * Data class, so equality and hash code cover action and payload. Changing either var changes the
 * hash of an instance already held in a hash-based collection.
 */
internal data class Message(var action: String, var payload: Map<String, String>) {
    /**
     * The message's name is its action.
     */
    val name: String
        get() = action

    /**
     * Whether the message reports a fatal error ("isFatal" in its payload).
     */
    val isFatal: Boolean
        get() = payload["isFatal"] == "true"
}
