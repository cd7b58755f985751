package com.veldevan.shop.util

import android.os.Build
import com.veldevan.kernel.Logger
import java.util.regex.Pattern

/**
 * Truncation to this length applies only below API 26.
 */
private const val MAX_ANDROID_TAG_LENGTH = 50

/** A regex pattern used to identify the suffix of anonymous class names
 * Matches any string that ends with patterns like "$1" "$2" "$3" etc
 * Example matches: "$1", "$2$3", "$1$2$3"
 * Used to clean up generated class names for better logging readability
 */
private val ANONYMOUS_SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$")
private val LOGGER_CLASS_NAMES = listOf(
    Logger::class.java.name,
    LoggerKt::class.java.name
)

class LoggerKt {
    companion object {

        fun debug(message: String) {
            Logger.d(callerTag, message)
        }

        fun error(message: String? = null, throwable: Throwable? = null) {
            Logger.e(callerTag, message, throwable)
        }

        val callerTag: String
            get() {
                // Creating a Throwable captures the call chain without throwing. The earliest
                // frames belong to this getter.
                val stackTrace = Throwable().stackTrace

                // First frame that does not belong to the logging classes
                val callerStackTraceElement = stackTrace.find {
                    val chain = LOGGER_CLASS_NAMES
                    // Uses contains rather than equals, so nested classes such as
                    // LoggerKt$Companion are skipped as well.
                    chain.none { loggerClassName -> it.className.contains(loggerClassName) }
                }

                val className =
                    callerStackTraceElement?.className?.substringAfterLast('.') ?: "LULU"
                val matcher = ANONYMOUS_SUFFIX_PATTERN.matcher(className)
                // Example: "MainActivity$onCreate$1" becomes "MainActivity$onCreate". Only
                // trailing digit segments are removed.
                val cleanedClassName = if (matcher.find()) {
                    matcher.replaceAll("")
                } else {
                    className
                }

                // Example: a 60-character name keeps its first 50 characters below API 26. From
                // API 26 on, it is kept whole.
                return if (cleanedClassName.length > MAX_ANDROID_TAG_LENGTH && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    cleanedClassName.substring(0, MAX_ANDROID_TAG_LENGTH)
                } else {
                    cleanedClassName
                }
            }
    }
}
