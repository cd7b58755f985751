/*
 * Adapts a callback taking any Profiler so it can be invoked with an AuthActionProfiler.
 */
package com.veldevan.shop.network

import com.veldevan.shop.profiler.AuthActionProfiler
import com.veldevan.shop.profiler.Profiler

internal class AuthActionProfileCallback : Function1<AuthActionProfiler, Unit> {
    override fun invoke(authActionProfiler: AuthActionProfiler) {
        onConcludeCallback(authActionProfiler)
    }

    /**
     * Must be assigned before invoke runs, or reading this lateinit property throws
     * UninitializedPropertyAccessException.
     */
    lateinit var onConcludeCallback: Function1<Profiler, Unit>
}
