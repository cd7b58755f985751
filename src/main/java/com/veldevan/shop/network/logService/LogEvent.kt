/*
 * Captures one log message with its parameters, level and creation time, and turns it into the
 * maps sent to the log service. toPayload starts from the caller's parameters, then writes the
 * fixed fields named in Field and adds app and device details. toStringMap builds on that payload
 * and flattens it to string-only entries. Each call rebuilds the map and reads Config and the
 * device build again.
 */
package com.veldevan.shop.network.logService

import android.os.Build
import com.veldevan.kernel.Logger
import com.veldevan.shop.model.Config
import com.veldevan.shop.util.ApplicationUtil
import java.util.Date
import java.util.HashMap

class LogEvent(
	private val message: String,
	private val parameters: Map<String, Any>,
	private val level: Logger.Level,
	private val creationTime: Date = Date()
) {

	class Field {
		companion object {
			const val MESSAGE: String = "message"
			const val CREATED_AT: String = "asctime" // Formatted creation time.
			const val LEVEL_NAME: String = "levelname"
			const val APPLICATION: String = "app"
			const val APPLICATION_CONFIGURATION: String = "app_configuration"
			const val APPLICATION_VERSION: String = "app_version"
			const val APPLICATION_VERSION_SHORT: String = "app_version_short"
			const val DEVICE_TYPE: String = "device_type"
			const val OPERATING_SYSTEM: String = "os"
			const val OS_VERSION: String = "os_version"
		}
	}

	/**
	 * Flattens nested maps, keeping only entries whose key and value are both strings.
	 */
	private fun copyStringEntries(map: Map<*, *>, target: HashMap<String, String>) {
		for ((key, value) in map.entries) {
			val asString: String? = value as? String
			// Non-string values such as numbers or lists are dropped, and nested map entries land
			// at the top level, so a nested key can overwrite an equal outer key depending on
			// iteration order; {"a":"x","n":5,"m":{"b":"y"}} gives {"a":"x","b":"y"}.
			if (key is String && asString != null) {
				target[key] = asString
			} else if (value is Map<*, *>) {
				copyStringEntries(value, target)
			}
		}
	}

	fun toStringMap(): Map<String, String> {
		val map = toPayload()

		val result = HashMap<String, String>()
		copyStringEntries(map, result)

		return result
	}

	fun toPayload(): Map<String, Any> {
		// Parameters go in first so the fixed fields written below replace any parameter with the
		// same key, such as one named message.
		val result = HashMap<String, Any>(parameters)

		result[Field.MESSAGE] = message
		result[Field.CREATED_AT] = LogServiceAuthority.logDateFormat.format(creationTime)

		val levelName = when (level) {
			Logger.Level.ERROR -> "ERROR"
			Logger.Level.WARNING -> "WARNING"
			Logger.Level.INFO -> "INFO"
			// VERBOSE is reported under the same DEBUG name.
			Logger.Level.DEBUG, Logger.Level.VERBOSE -> "DEBUG"
			Logger.Level.NONE -> "NONE"
		}
		result[Field.LEVEL_NAME] = levelName

		result[Field.APPLICATION] = "guestapp"
		result[Field.APPLICATION_CONFIGURATION] = Config.instance.defaultedConfigurationKey
		result[Field.APPLICATION_VERSION] = ApplicationUtil.getVersionName()
		result[Field.APPLICATION_VERSION_SHORT] = ApplicationUtil.getVersionName()
		result[Field.DEVICE_TYPE] = Build.DEVICE.lowercase()
		result[Field.OPERATING_SYSTEM] = "android"
		result[Field.OS_VERSION] = Build.VERSION.CODENAME

		return result
	}
}
