package com.selviren.mobile.sdk.api.osm

import com.selviren.mobile.sdk.KlarnaMobileSDKError

/**
 * An error of the on-site messaging view.
 */
class KlarnaOSMError(name: String, message: String, isFatal: Boolean) : KlarnaMobileSDKError(name, message, isFatal)
