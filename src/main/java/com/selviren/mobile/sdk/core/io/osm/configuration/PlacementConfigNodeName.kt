/*
 * Node names are compared to these constant names exactly, so renaming a constant breaks its
 * lookup.
 */
package com.selviren.mobile.sdk.core.io.osm.configuration

/**
 * Names of the placement nodes the view shows, as named in the messaging API.
 */
enum class PlacementConfigNodeName {
    TEXT_MAIN,
    TEXT_LEGAL,
    ACTION_LEARN_MORE,
    ACTION_PREQUALIFY,
    KLARNA_BADGE,
    KLARNA_LOGO
}
