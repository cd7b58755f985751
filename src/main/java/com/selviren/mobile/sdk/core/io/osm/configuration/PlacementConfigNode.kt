package com.selviren.mobile.sdk.core.io.osm.configuration

import com.google.gson.annotations.SerializedName

/**
 * One part of a placement: a text ([value]), an action ([label] and [url]) or an image ([url]
 * and [alt]).
 */
data class PlacementConfigNode(
    @SerializedName("type")
    val type: String?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("value")
    val value: String?,
    @SerializedName("label")
    val label: String?,
    @SerializedName("url")
    val url: String?,
    @SerializedName("alt")
    val alt: String?
)
