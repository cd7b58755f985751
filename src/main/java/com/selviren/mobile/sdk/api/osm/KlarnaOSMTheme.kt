/*
 * Theme options with lower-case names and no separate string value, unlike KlarnaOSMRegion.
 */
package com.selviren.mobile.sdk.api.osm

enum class KlarnaOSMTheme {
    light,
    dark,
    automatic
}
