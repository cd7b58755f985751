/*
 * An event that carries a type and an optional message and never reports failure; instances are
 * made through the static create factory.
 */
package com.veldevan.shop.profiler

class SimpleEvent protected constructor(eventType: EventType, private var message: String?) : BaseEvent<EventState>(eventType), PreNotifierStackTrace {
    companion object {
        @JvmStatic
        fun create(eventType: EventType, message: String?): SimpleEvent = SimpleEvent(eventType, message)
    }

    override fun toString(): String {
        // Without a message, only the type is printed, for example "Event = Custom".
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

    override val isFailed: Boolean
        get() = false
}
