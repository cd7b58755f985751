package com.veldevan.shop.profiler

class SimpleEvent protected constructor() : BaseEvent(null), PreNotifierStackTrace {
    companion object

    private var message: String? = null

    /**
     * When message is null, the message part is left out rather than printed as null.
     */
    override fun toString(): String {
        return if (message == null) {
            "Event = $eventType"
        } else {
            StringBuilder("Event = ")
                .append(eventType)
                .append(", message = ")
                .append(message)
                .toString()
        }
    }

    /**
     * Never failed, so it never causes the stream's [X] mark.
     */
    override val isFailed: Boolean
        get() = false
}
