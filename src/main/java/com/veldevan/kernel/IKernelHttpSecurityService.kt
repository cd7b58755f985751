/*
 * Contract for securing and signing HTTP connections. Both connection methods may throw
 * NotReadyException, and the security config comes back as JSON.
 */
package com.veldevan.kernel

import com.talradex.NotReadyException
import com.google.gson.JsonObject
import java.net.HttpURLConnection

interface IKernelHttpSecurityService {
    @Throws(NotReadyException::class)
    fun secureConnection(con: HttpURLConnection)
    @Throws(NotReadyException::class)
    fun signConnection(con: HttpURLConnection)
    fun getSecurityConfig() : JsonObject
}
