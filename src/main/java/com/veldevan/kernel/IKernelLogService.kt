/*
 * Contract for recording one HTTP exchange: headers, URL, status and method.
 */
package com.veldevan.kernel

import java.net.URL

interface IKernelLogService {
    fun logRequest(requestHeaders: Map<String, String>, responseHeaders: Map<String, String>, url: URL, responseCode: Int, requestMethod: String)
}
