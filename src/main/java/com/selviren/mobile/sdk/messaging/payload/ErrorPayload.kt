package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with error categories.
 *
 * @property name the name of the error
 * @property message the message of the error
 */
internal data class ErrorPayload internal constructor(
    private val errorName: String?,
    private val message: String?
) :
    Payload {

    override val name: String = "error"

    /**
     * Both keys are always present; a missing name or message is sent as null.
     */
    override fun toMap(): Map<String, String?> {
        return mapOf(
            "name" to errorName,
            "message" to message
        )
    }

    companion object {}
}
