/*
 * Builds a Moshi instance with the given adapters registered first, in list order, and Kotlin
 * reflection added last as fallback.
 */
@file:JvmName("JSONEncoderKt")

package com.veldevan.shop.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

fun buildMoshi(customAdapters: List<Any>?): Moshi {
    return Moshi.Builder().apply {
        customAdapters?.forEach {
            this.add(it)
        }
        this.addLast(KotlinJsonAdapterFactory())
    }.build()
}
