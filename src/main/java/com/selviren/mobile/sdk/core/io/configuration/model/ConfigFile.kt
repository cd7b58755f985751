/*
 * Gson-read model of the remote config: metadata, URL groups, feature toggles, per-app overrides
 * and localized texts for the SDK's own screens. A text is found in two steps: readTextObject by
 * key, then readLocalizationValue by locale, which falls back from the full locale to its language
 * and then to English. getApplicableOverrides matches overrides to the running app by package
 * name, and list order decides which one wins. Nearly every field is nullable, so callers must
 * expect any section to be absent.
 */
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
    val configuration: Configuration,
    val texts: Map<String, ConfigText>?
) {
    /**
     * The text of the SDK's own screens named [key], or null.
     */
    fun readTextObject(key: String): ConfigText? = texts?.get(key)
}

/**
 * A text of the SDK's own screens in each language, with the placeholders it may hold.
 */
internal data class ConfigText(
    val placeholders: ArrayList<String>?,
    val localizations: Map<String, String>?
) {
    /**
     * The text for [locale] ("en-US"), else for its language ("en"), else the English one.
     */
    fun readLocalizationValue(locale: String?): String? {
        val values = localizations ?: return null
        // Example: for "en-US" with only "en" present, "en-US" misses, substringBefore('-') gives
        // "en" and that text is returned. A locale without a dash, such as "fr", is tried twice
        // unchanged before English. A null locale goes straight to "en".
        return locale?.let { values[it] ?: values[it.substringBefore('-')] } ?: values["en"]
    }
}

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
    /**
     * The first match in list order wins, so an entry with no packages placed before a
     * package-specific one shadows it. A null package name matches only such catch-all entries.
     */
    return firstOrNull { it.packages.isNullOrEmpty() || it.packages.contains(packageName) }
}
