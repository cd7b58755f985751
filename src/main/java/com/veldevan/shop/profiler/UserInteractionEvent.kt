/*
 * An event for a user action, labelled with its description, that never fails.
 */
package com.veldevan.shop.profiler

class UserInteractionEvent(private val description: String) : BaseEvent<EventState>(EventType.UserInteraction) {
    override fun toString(): String {
        return StringBuilder("Event = ")
            .append(eventType)
            .append(": ")
            .append(description)
            .toString()
    }

    override val isFailed: Boolean
        get() = false
}
