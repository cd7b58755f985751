package com.selviren.mobile.sdk.core.webview

import java.lang.ref.WeakReference

/**
 * Every [WebViewWrapper] the SDK made, held weakly.
 */
internal class j private constructor() {

    private val wrappers = mutableListOf<WeakReference<WebViewWrapper>>()

    fun a(wrapper: WebViewWrapper) {
        synchronized(wrappers) {
            wrappers.removeAll { it.get() == null }
            wrappers.add(WeakReference(wrapper))
        }
    }

    companion object {
        private val instance = j()

        fun a(): j = instance
    }
}
