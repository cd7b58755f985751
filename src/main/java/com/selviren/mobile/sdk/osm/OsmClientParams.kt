/*
 * Holds the settings for one on-site messaging placement and compares instances by value across
 * all seven properties, so equal settings behave as one key in sets and maps. The mutable
 * properties can be reassigned after construction, which changes equality and hash.
 */
package com.selviren.mobile.sdk.osm

import com.selviren.mobile.sdk.api.osm.KlarnaOSMEnvironment
import com.selviren.mobile.sdk.api.osm.KlarnaOSMRegion
import com.selviren.mobile.sdk.api.osm.KlarnaOSMTheme

internal class OsmClientParams(
    clientId: String?,
    placementKey: String?,
    var locale: String,
    purchaseAmount: Long?,
    var environment: KlarnaOSMEnvironment,
    region: KlarnaOSMRegion?,
    var theme: KlarnaOSMTheme
) {
    // These start out empty and are assigned through their setters
    var clientId: String? = null
    var placementKey: String? = null
    var purchaseAmount: Long? = null
    var region: KlarnaOSMRegion? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is OsmClientParams) return false
        // Compares the same seven properties that hashCode mixes, which keeps equal instances'
        // hashes equal; two nulls compare as equal.
        return clientId == other.clientId &&
                placementKey == other.placementKey &&
                locale == other.locale &&
                purchaseAmount == other.purchaseAmount &&
                environment == other.environment &&
                region == other.region &&
                theme == other.theme
    }

    override fun hashCode(): Int {
        // Calling hashCode on a nullable value gives 0 for null, so unset properties hash without
        // throwing. Each step multiplies the running value by 31 and adds the next hash, and Int
        // overflow simply wraps.
        var result = clientId.hashCode()
        result = 31 * result + placementKey.hashCode()
        result = 31 * result + locale.hashCode()
        result = 31 * result + purchaseAmount.hashCode()
        result = 31 * result + environment.hashCode()
        result = 31 * result + region.hashCode()
        result = 31 * result + theme.hashCode()
        return result
    }

    override fun toString(): String {
        // Lists every property that equals compares, and prints nulls as the text null.
        return "OSMClientParams(" +
                "clientId=$clientId, " +
                "placementKey=$placementKey, " +
                "locale=$locale, " +
                "purchaseAmount=$purchaseAmount, " +
                "environment=$environment, " +
                "region=$region, " +
                "theme=$theme" +
                ")"
    }
}
