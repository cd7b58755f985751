package com.selviren.mobile.sdk.logging

import android.util.Log
import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.core.io.configuration.AccessLevel
import kotlin.jvm.JvmStatic

/**
 * Static logger whose behaviour is set by the two shared companion fields rather than per
 * instance.
 */
internal class KlarnaLogger {

    enum class LogLevel {
        Off,
        Error,
        Verbose
    }

    companion object {
        var loggingLevel: KlarnaLoggingLevel = KlarnaLoggingLevel.Off
        var accessLevel: AccessLevel = AccessLevel.Private
        @JvmStatic
        internal fun log(
            from: Any,
            message: String
        ): String {
            val sb = StringBuilder()
            if (loggingLevel != KlarnaLoggingLevel.Off) {
                val currentAccessLevel = accessLevel.name
                Log.e(from.javaClass.simpleName, message)
                sb.append("error")
                sb.append(", ")
                sb.append(currentAccessLevel)
                sb.append(", ")
                sb.append(message)
            }
            return sb.toString()
        }
    
        /**
         * Writes [message] as an error of [from] when console logging is on.
         */
        @JvmStatic
        internal fun logError(from: Any, message: String) {
            log(from, message)
        }

        @JvmStatic
        internal fun error(from: Any, message: String) {
            log(from, message)
        }
    }
}

/**
 * Writes [message] to the console as an error of the SDK when console logging is on.
 */
internal fun loge(message: String) {
    if (KlarnaLogger.loggingLevel != KlarnaLoggingLevel.Off) Log.e("SelvirenMobileSDK", message)
}

/**
 * Writes [message] to the console as a warning of the SDK when console logging is verbose.
 */
internal fun logw(message: String) {
    if (KlarnaLogger.loggingLevel == KlarnaLoggingLevel.Verbose) Log.w("SelvirenMobileSDK", message)
}
