/*
 * Gson maps the lower-case JSON strings "private" and "public" to these constants.
 */
package com.selviren.mobile.sdk.core.io.configuration

import com.google.gson.annotations.SerializedName

/**
 * Whether console output may include internal details.
 */
internal enum class AccessLevel {
    @SerializedName("private") Private,
    @SerializedName("public") Public
}
