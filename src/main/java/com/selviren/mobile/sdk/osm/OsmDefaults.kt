/*
 * Returns the fixed fallback environment and theme from functions, so callers get them without any
 * stored state.
 */
package com.selviren.mobile.sdk.osm

import com.selviren.mobile.sdk.api.osm.KlarnaOSMEnvironment
import com.selviren.mobile.sdk.api.osm.KlarnaOSMTheme

/**
 * Settings of an on-site messaging view before the host sets its own.
 */
internal object OsmDefaults {
    fun environment(): KlarnaOSMEnvironment = KlarnaOSMEnvironment.PRODUCTION

    fun theme(): KlarnaOSMTheme = KlarnaOSMTheme.light
}
