/*
 * Process-wide static slots for the application context and the kernel services. Each one is null
 * until assigned, except environment, which is created when the companion object loads.
 */
package com.veldevan.kernel

import android.app.Application
import android.content.Context

/**
 * This class has nullable members for dependency injection.
 */

class KernelSingletons {
    companion object {
        @JvmStatic var context: Context? = null
        @JvmStatic var application: Application? = null

        @JvmStatic var analyticsService: IKernelAnalyticsService? = null
        @JvmStatic var httpSecurityService: IKernelHttpSecurityService? = null
        @JvmStatic var debugService : IKernelDebugService? = null
        @JvmStatic var logService: IKernelLogService? = null
        @JvmStatic val environment: KernelEnvironment = KernelEnvironment()
    }
}
