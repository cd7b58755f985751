/*
 * URL groups of the config and their lookup: findUrls picks a group by name, then findUrl picks
 * one entry of that group's urls by alternative, environment and continent.
 */
package com.selviren.mobile.sdk.core.io.configuration.model.config

import com.selviren.mobile.sdk.core.io.configuration.model.ConfigConstants

/**
 * One URL of a group in the config file, for an alternative, an environment and optionally a
 * continent.
 */
internal data class AlternativeUrl(
    val alternative: String?,
    val environment: String?,
    val continent: String?,
    val endpoint: String?
)

/**
 * A named group of URLs in the config file.
 */
internal data class UrlGroup(
    val name: String,
    val urls: ArrayList<AlternativeUrl>?
)

internal fun List<UrlGroup>.findUrls(name: String): UrlGroup? = firstOrNull { it.name == name }

/**
 * The URL for [alternative] (the first alternative when null) in [environment] (production when
 * null) and, when given, [continent]. Falls back to the alternative's URL for any continent.
 */
internal fun List<AlternativeUrl>.findUrl(
    alternative: ConfigConstants.Alternative?,
    environment: String? = null,
    continent: String? = null
): AlternativeUrl? {
    val alternativeName = (alternative ?: ConfigConstants.Alternative.ALTERNATIVE_1).value
    val environmentName = environment ?: ConfigConstants.Environment.PRODUCTION
    val candidates = filter {
        // An entry without an environment counts as production.
        it.alternative == alternativeName && (it.environment ?: ConfigConstants.Environment.PRODUCTION) == environmentName
    }
    // Example: the candidates are for EU, for NA and for no continent. "NA" returns the NA entry
    // and "AS" returns the continent-free one; without that entry, "AS" returns the first, EU. A
    // null continent skips the first step.
    return candidates.firstOrNull { continent != null && it.continent == continent }
        ?: candidates.firstOrNull { it.continent == null }
        ?: candidates.firstOrNull()
}
