package com.selviren.mobile.sdk.core.io.configuration.model

import com.google.gson.annotations.SerializedName
import com.selviren.mobile.sdk.api.KlarnaLoggingLevel
import com.selviren.mobile.sdk.core.io.configuration.AccessLevel
import com.selviren.mobile.sdk.core.io.configuration.model.config.AnalyticsLogLevel
import com.selviren.mobile.sdk.core.io.configuration.model.config.UrlGroup

/**
 * The SDK's remote config file (config.json).
 */
internal data class ConfigFile(
    val meta: ConfigMeta?,
    val configuration: Configuration
)

internal data class ConfigMeta(val version: String?)

internal data class Configuration(
    val assets: List<UrlGroup>?,
    val apis: List<UrlGroup>?,
    val analytics: List<UrlGroup>?,
    val featureToggles: FeatureToggles?,
    val overrides: List<ConfigOverride>?
)

internal data class FeatureToggles(
    val analytics: AnalyticsToggle?,
    val isCardScanningEnabled: Boolean?
)

internal data class AnalyticsToggle(val logLevel: AnalyticsLogLevel?)

/**
 * Settings that replace the defaults for the apps whose package name is listed in [packages]
 * (an empty or missing list applies to every app).
 */
internal data class ConfigOverride(
    val packages: List<String>?,
    @SerializedName("analyticsLevel") val analyticsLevelOverride: AnalyticsLogLevel?,
    @SerializedName("analyticsForceLogEvents") val analyticsForceLogEventsOverride: List<String>?,
    @SerializedName("consoleLevel") val consoleLevelOverride: KlarnaLoggingLevel?,
    @SerializedName("consoleAccess") val consoleAccessOverride: AccessLevel?
)

/**
 * The first override that applies to this app, or null.
 */
internal fun List<ConfigOverride>.getApplicableOverrides(): ConfigOverride? {
    val packageName = com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon.application?.packageName
    return firstOrNull { it.packages.isNullOrEmpty() || it.packages.contains(packageName) }
}
