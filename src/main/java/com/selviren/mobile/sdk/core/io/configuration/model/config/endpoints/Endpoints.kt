/*
 * OkHttp parses the endpoint text; malformed text gives null, and toUrlString returns OkHttp's
 * normalized form.
 */
package com.selviren.mobile.sdk.core.io.configuration.model.config.endpoints

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * An endpoint of the config file as a URL, or null when it is not one.
 */
internal fun String.toUrl(): HttpUrl? = toHttpUrlOrNull()

internal fun String.toUrlString(): String? = toUrl()?.toString()
