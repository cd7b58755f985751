/*
 * Holds one analytics event's name and string parameters per system key, with "base" as the
 * fallback entry that both constructors fill, plus a status per system. Every read and write takes
 * the single-permit semaphore, so calls from several threads run one at a time. Getters hand out
 * copies of parameter maps. Setters store the given map itself. Two events are equal only when the
 * values made by UUID().generate() at their construction match.
 */
package com.veldevan.shop.service.analytics

import com.veldevan.shop.util.UUID
import java.util.concurrent.Semaphore

internal class AnalyticsEvent {
    private var systemNames: MutableMap<String, String> = mutableMapOf()
    private var systemParameters: MutableMap<String, MutableMap<String, String>> = mutableMapOf()
    private var systemStatus: MutableMap<String, String?> = mutableMapOf()
    private val lock = Semaphore(1)
    private val eventUuid = UUID().generate()
    val baseParameters: Map<String, String>
        get() {
            lock.acquire()
            try {
                // Returns a copy of the base map, so callers cannot change the stored parameters;
                // with no base entry it returns an empty map.
                return systemParameters["base"]?.toMutableMap() ?: emptyMap()
            } finally {
                lock.release()
            }
        }


    constructor() {
        // Without arguments, the event is named "temp" and its base parameters start empty.
        systemNames["base"] = "temp"
        systemParameters["base"] = mutableMapOf()
    }

    /**
     * Parameters without a value are left out.
     */
    constructor(eventType: AnalyticsEventType, name: String, parameters: Map<String, String?>) {
        systemNames["base"] = name
        val baseParameters = mutableMapOf<String, String>()
        // Example: {"a" to "1", "b" to null} stores only "a" to "1".
        for ((key, value) in parameters) {
            if (value != null) {
                baseParameters[key] = value
            }
        }
        systemParameters["base"] = baseParameters
    }

    fun getName(system: String): String {
        lock.acquire()
        try {
            // Lookup order is the system's own name, then the base name, then an empty string.
            return systemNames[system] ?: systemNames["base"] ?: ""
        } finally {
            lock.release()
        }
    }

    fun getParameters(system: String): Map<String, String> {
        lock.acquire()
        try {
            // A system with no entry of its own reads a copy of the base parameters.
            return systemParameters[system]?.toMutableMap() ?:
                        systemParameters["base"]?.toMutableMap() ?: emptyMap()
        } finally {
            lock.release()
        }
    }

    fun setParameters(parameters: MutableMap<String, String>, system: String) {
        lock.acquire()
        try {
            // The caller's map is stored without copying, so later changes the caller makes to it
            // show up here.
            systemParameters[system] = parameters
        } finally {
            lock.release()
        }
    }

    fun setStatus(system: String, status: String?) {
        lock.acquire()
        try {
            systemStatus[system] = status
        } finally {
            lock.release()
        }
    }

    fun removeParameter(value: String?, forKey: String, system: String) {
        lock.acquire()
        try {
            // A system with no parameters gets a copy of the base parameters stored after removal.
            var parameters: MutableMap<String, String> = systemParameters[system] ?:
                        systemParameters["base"]?.toMutableMap() ?: mutableMapOf()
            // When the system already has a map, that stored map, which may be one passed to
            // setParameters, is changed in place.
            parameters.remove(forKey)
            systemParameters[system] = parameters
        } finally {
            lock.release()
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is AnalyticsEvent && this.eventUuid == other.eventUuid
    }
}
