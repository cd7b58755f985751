package com.veldevan.kernel

import android.content.pm.ApplicationInfo

/**
 * Facts about the running build, read by kernel classes through KernelSingletons.getEnvironment().
 */
class KernelEnvironment {
    /** True when the application is debuggable. */
    val isDebug: Boolean
        get() = ((KernelSingletons.context?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

    /** Slow calls are reported as warnings, not errors. */
    val isStrictTiming: Boolean = false

    /** This build has a single variant, whose suffix is empty. */
    fun getVariantSuffix(separator: String): String = ""
}
