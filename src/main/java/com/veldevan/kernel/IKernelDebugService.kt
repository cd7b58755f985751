/*
 * Contract the kernel queries for debug switches: logging levels, inspection, panel visibility,
 * strict mode, key store use, and per-database debug and corruption handling.
 */
package com.veldevan.kernel

interface IKernelDebugService {
    fun canDebugDatabase(sqlDB: SqliteDB): Boolean
    fun resolveDebugValue(value: String): String
    fun getIsInspectionEnabled(): Boolean
    fun getIsDebugPanelVisible(): Boolean
    fun getIsDebugEnabled(): Boolean
    fun getIsStrictMode(): Boolean
    fun isKeyStoreDisabled(): Boolean
    fun shouldLogQueryArgs(): Boolean
    val isVerboseLogging: Boolean
    val isDebugLoggingEnabled: Boolean
    fun isCorruptionHandled(sqlDB: SqliteDB): Boolean
}
