package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.a.SdkType
import com.selviren.mobile.sdk.core.analytics.access.ComponentAccessor
import com.selviren.mobile.sdk.core.natives.NativeFunctionsController

/**
 * integration is a var, so toMap sends its current value. featureSet goes out under the lowercase
 * key "featureset" as a JSON array string, or null.
 */
data class SdkInfoPayload(
    /**
     * The package name of the SDK.
     */
    val packageName: String?,

    /**
     * The version name of the SDK.
     */
    val version: String?,

    /**
     * The variant of the SDK.
     */
    val variant: String?,

    /**
     * The build number of the SDK.
     */
    val buildNumber: String?,

    /**
     * The integration the SDK is used in.
     */
    var integration: String?,

    /**
     * Whether the integration in which the SDK is used is deprecated or not.
     */
    val deprecated: Boolean?,
    val featureSet: List<String>?,
) : Payload {

    /**
     * The name of the payload.
     */
    override val name: String = "sdk"

    /**
     * The payload represented in a map.
     */
    override fun toMap(): Map<String, String?> = hashMapOf(
        "packageName" to packageName,
        "version" to version,
        "variant" to variant,
        "buildNumber" to buildNumber,
        "integration" to integration,
        "deprecated" to deprecated?.toString(),
        "featureset" to featureSet?.let { ComponentAccessor.toJsonArray(it).toString() },
    )

    companion object {
        // A null sdkType leaves both integration and deprecated null. deprecated is taken directly
        // from sdkType.isEnabled().
        fun create(sdkType: SdkType?): SdkInfoPayload {
            // Package name, version and build number are fixed literals here. Only variant,
            // integration and feature set are computed at call time.
            val sdkInfoPayload = SdkInfoPayload(
                packageName = "com.selviren.mobile",
                version = "2.1.6",
                variant = ComponentAccessor.formatVariant("full"),
                buildNumber = 49.toString(),
                integration = sdkType?.getMachineName(),
                deprecated = sdkType?.isEnabled(),
                featureSet = NativeFunctionsController.getFeatureSet()
            )
            return sdkInfoPayload
        }
    }
}
