package com.selviren.mobile.sdk.messaging.payload

/**
 * A payload with class name of a debuggable component.
 *
 * @property className class name of the component.
 */
internal class DebugClassPayload(className: String?) : Payload {

    override val name: String
        get() = "debugClass"

    private val className: String? = className

    override fun toMap(): Map<String, String?> {
        return mapOf(
            "className" to className
        )
    }

    /**
     * Equality depends only on className, which agrees with hashCode below, so equal instances
     * hash alike.
     */
    override fun equals(other: Any?): Boolean =
        this === other || other is DebugClassPayload && className == other.className

    /**
     * A null className hashes to 0.
     */
    override fun hashCode(): Int = className?.hashCode() ?: 0

    /**
     * Shows only className, the sole field that takes part in equality.
     */
    override fun toString(): String = "DebugClassPayload(className=$className)"

    companion object {}
}
