/*
 * Node kinds: text uses value, action uses label and url, image uses url and alt.
 */
package com.selviren.mobile.sdk.core.io.osm.configuration

/**
 * Kinds of placement nodes, as named in the messaging API.
 */
enum class PlacementConfigNodeType {
    TEXT,
    ACTION,
    IMAGE
}
