/*
 * Times one HTTP request and decides from the response whether it failed; onResponse stores the
 * status and body, sets the failure flag, then completes the event.
 */
package com.veldevan.shop.profiler

import java.net.URL

class HttpRequestEvent protected constructor() : BaseEvent<EventState>(EventType.Http) {
    private var url: URL? = null
    private var failed: Boolean = false
    private var statusCode: Int = 0
    private var responseBody: String? = null

    override val isFailed: Boolean
        get() = failed

    fun onResponse(status: Int, responseBody: String?) {
        // A status of zero or less keeps the previous code, which starts at 0 and so counts as a
        // failure.
        if (status > 0) statusCode = status
        this.responseBody = responseBody
        // Non-2xx responses fail; 2xx responses fail only when the body carries an error field
        failed = statusCode !in 200..299 || this.responseBody?.contains("\"error\":\"") == true

        complete()
    }

    override fun toString(): String {
        return "${if (failed) "[X]" else ""}Time = ${elapsedText}, url = $url"
    }
}
