/*
 * Holds one process-wide list of weak references to wrappers. Each add first drops entries whose
 * wrapper has been collected, so the list never keeps entries for dead wrappers beyond the next
 * add.
 */
package com.selviren.mobile.sdk.core.webview

import java.lang.ref.WeakReference

/**
 * Every [WebViewWrapper] the SDK made, held weakly.
 */
internal class WebViewWrapperHolder private constructor() {

    private val wrappers = mutableListOf<WeakReference<WebViewWrapper>>()

    fun add(wrapper: WebViewWrapper) {
        synchronized(wrappers) {
            wrappers.removeAll { it.get() == null }
            wrappers.add(WeakReference(wrapper))
        }
    }

    companion object {
        private val instance = WebViewWrapperHolder()

        fun getInstance(): WebViewWrapperHolder = instance
    }
}
