package com.selviren.mobile.sdk.core.io.osm.configuration

import com.google.gson.annotations.SerializedName

/**
 * A placement of on-site messaging as the messaging API returns it: its [content] and the URL
 * that records that it was shown.
 */
data class PlacementConfig(
    @SerializedName("content")
    val content: PlacementConfigContent?,
    @SerializedName("impression_url")
    val impressionUrl: String?
)
