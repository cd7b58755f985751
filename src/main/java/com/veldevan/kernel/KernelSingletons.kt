package com.veldevan.kernel

import android.app.Application
import android.content.Context

/**
 * This class has nullable members for dependency injection.
 */

class KernelSingletons {
    companion object {
        /**
         * Every member starts null and stays null until assigned, so readers must handle null.
         */
        var context: Context? = null
        var application: Application? = null

        var analyticsService: IKernelAnalyticsService? = null
        var httpSecurityService: IKernelHttpSecurityService? = null
        var debugService : IKernelDebugService? = null
        var logService: IKernelLogService? = null
    }
}
