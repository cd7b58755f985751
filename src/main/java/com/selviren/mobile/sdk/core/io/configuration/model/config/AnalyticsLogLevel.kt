/*
 * Gson reads these from the lowercase strings of the config; an unknown string leaves the field
 * null.
 */
package com.selviren.mobile.sdk.core.io.configuration.model.config

import com.google.gson.annotations.SerializedName

/**
 * Which analytics events are sent: none, errors, info and errors, or all.
 */
internal enum class AnalyticsLogLevel {
    @SerializedName("none") NONE,
    @SerializedName("error") ERROR,
    @SerializedName("info") INFO,
    @SerializedName("debug") DEBUG
}
