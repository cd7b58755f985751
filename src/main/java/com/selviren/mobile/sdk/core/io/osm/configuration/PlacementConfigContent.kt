/*
 * Looks up a placement's nodes by name. Each property is computed again on every read rather than
 * stored.
 */
package com.selviren.mobile.sdk.core.io.osm.configuration

import com.google.gson.annotations.SerializedName

/**
 * The nodes of a placement; the view finds each part it shows by its name.
 */
data class PlacementConfigContent(
    @SerializedName("nodes")
    val nodes: List<PlacementConfigNode>?
) {
    val textMain: PlacementConfigNode? get() = find(PlacementConfigNodeName.TEXT_MAIN)

    val textLegal: PlacementConfigNode? get() = find(PlacementConfigNodeName.TEXT_LEGAL)

    val actionLearnMore: PlacementConfigNode? get() = find(PlacementConfigNodeName.ACTION_LEARN_MORE)

    val actionPrequalify: PlacementConfigNode? get() = find(PlacementConfigNodeName.ACTION_PREQUALIFY)

    val klarnaBadge: PlacementConfigNode? get() = find(PlacementConfigNodeName.KLARNA_BADGE)

    val klarnaLogo: PlacementConfigNode? get() = find(PlacementConfigNodeName.KLARNA_LOGO)

    /**
     * Matches the constant's name, such as "TEXT_MAIN", exactly. A missing list or no match gives
     * null, and only the first of several nodes with the same name is used.
     */
    private fun find(name: PlacementConfigNodeName): PlacementConfigNode? =
        nodes?.firstOrNull { it.name == name.toString() }
}
