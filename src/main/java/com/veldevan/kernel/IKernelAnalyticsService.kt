/*
 * Contract for reporting an AppError to an analytics backend.
 */
package com.veldevan.kernel

interface IKernelAnalyticsService {
    fun reportError(appError: AppError)
}
