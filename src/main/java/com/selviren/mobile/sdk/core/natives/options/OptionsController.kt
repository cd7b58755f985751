/*
 * Holds a root component's SDK kind and resource endpoint. environment and endpoint() both read
 * the mutable resourceEndpoint, so after it is reassigned both return the new value at once.
 */
package com.selviren.mobile.sdk.core.natives.options

import com.selviren.mobile.sdk.a.SdkType
import com.selviren.mobile.sdk.api.KlarnaResourceEndpoint

/**
 * The options a root component was created with: which kind of SDK it is and which servers it
 * uses.
 */
internal class OptionsController(
    val sdkType: SdkType,
    var resourceEndpoint: KlarnaResourceEndpoint
) {

    /**
     * The servers in use.
     */
    val environment: KlarnaResourceEndpoint
        get() = resourceEndpoint

    fun endpoint(): KlarnaResourceEndpoint = resourceEndpoint
}
