/*
 * Wraps one lazily built Gson that writes null fields instead of omitting them, and offers plain
 * serialization plus a variant that logs failures and returns null.
 */
package com.selviren.mobile.sdk.a.params

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.selviren.mobile.sdk.logging.KlarnaLogger

internal object JsonSerializer {

    /**
     * Kotlin's default lazy is synchronized, so concurrent first calls still build a single
     * instance.
     */
    private val gsonLazy = lazy {
        GsonBuilder()
            .serializeNulls()
            .create()
    }

    fun <T> toJson(obj: T): String {
        return getGson().toJson(obj)
    }

    fun <T> toJsonOrNull(obj: T): String? {
        return try {
            getGson().toJson(obj)
        } catch (e: Throwable) {
            KlarnaLogger.log(this, "Failed to serialize object to string with Gson: ${e.message}")
            null
        }
    }

    fun getGson(): Gson {
        return gsonLazy.value
    }
}
