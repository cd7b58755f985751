/*
 * Holds the error code and message that Gson maps from the error_code and error_message JSON keys;
 * either value may be null.
 */
package com.selviren.mobile.sdk.core.io.osm.configuration

import com.google.gson.annotations.SerializedName

data class PlacementConfigError(
    @SerializedName("error_code")
    val errorCode: String?,
    @SerializedName("error_message")
    val errorMessage: String?
) {
    /**
     * Null fields print as null, for example PlacementConfigError(errorCode=E1,
     * errorMessage=null).
     */
    override fun toString(): String {
        return buildString {
            append("PlacementConfigError(")
            append("errorCode=")
            append(errorCode)
            append(", ")
            append("errorMessage=")
            append(errorMessage)
            append(")")
        }
    }
}
