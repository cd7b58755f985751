/*
 * Builds one OkHttpClient lazily on first use, and hands out either that client or a builder
 * derived from it.
 */
package com.selviren.mobile.sdk.http

import okhttp3.OkHttpClient

internal object HttpClientProvider {
    private val sharedClient: OkHttpClient by lazy {
        OkHttpClient.Builder().build()
    }

    fun newClientBuilder() = sharedClient.newBuilder()

    fun getClient(): OkHttpClient {
        return sharedClient
    }
}
