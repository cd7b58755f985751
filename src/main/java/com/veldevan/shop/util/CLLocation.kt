/*
 * Builds an Android Location from optional latitude and longitude, or parses both from strings.
 */
package com.veldevan.shop.util

import android.location.Location

class CLLocation(lat: Double?, lon: Double?) : Location("") {
    init {
        // A null coordinate keeps Location's default of 0.0.
        if (lat != null) {
            latitude = lat
        }

        if (lon != null) {
            longitude = lon
        }
    }

    companion object {
        fun fromStrings(latStr: String?, lonStr: String?): CLLocation? {
            val lat = latStr?.toDoubleOrNull()
            val lon = lonStr?.toDoubleOrNull()

            // A missing or unparsable string, e.g. "abc", yields null instead of a half-set
            // location.
            return if (lat == null || lon == null) {
                null
            } else CLLocation(lat, lon)
        }
    }
}
