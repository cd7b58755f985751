/*
 * Holds a Last-Modified value mapped from JSON by Gson and parses it into a Date.
 */
package com.selviren.mobile.sdk.asset.cache

import com.google.gson.annotations.SerializedName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Precondition data of a [WebResource]
 */
internal data class Precondition constructor(
    @SerializedName("Last-Modified") val lastModified: String
) {

    fun parseLastModified(): Date? {
        return try {
            // Locale.ENGLISH keeps day and month names parsing the same whatever the device
            // locale.
            SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH).parse(lastModified)
        } catch (ignored: Throwable) {
            null
        }
    }

    companion object
}
