/*
 * As with KlarnaOSMEnvironment, value is lower case while the constant names are upper case.
 */
package com.selviren.mobile.sdk.api.osm

/**
 * Region of the on-site messaging placements; [value] is its continent in the config file.
 */
enum class KlarnaOSMRegion(val value: String) {
    EU("eu"),
    NA("na"),
    OC("oc")
}
