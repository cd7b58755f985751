/*
 * OkHttp interceptor that rebuilds each outgoing request with every configured header value before
 * passing it down the chain.
 */
package com.selviren.mobile.sdk.http.headers

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

internal class HeadersInterceptor(private val headers: Map<String, List<String>>) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {

        val requestBuilder = chain.request().newBuilder()
        // addHeader appends rather than replaces, so a key with two values yields two header
        // lines.
        headers.forEach { entry ->
            entry.value.forEach { value ->
                requestBuilder.addHeader(entry.key, value)
            }
        }
        return chain.proceed(requestBuilder.build())
    }

}
