/*
 * Use value, not name: the constants are upper case, the strings lower case.
 */
package com.selviren.mobile.sdk.api.osm

/**
 * Environment of the on-site messaging placements; [value] is its name in the config file.
 */
enum class KlarnaOSMEnvironment(val value: String) {
    PRODUCTION("production"),
    PLAYGROUND("playground"),
    DEMO("demo")
}
