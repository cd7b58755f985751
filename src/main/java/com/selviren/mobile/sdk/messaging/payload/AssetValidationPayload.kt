/*
 * Reports an asset check as the assetValidation payload: toMap turns the resource's fallback file
 * name, each precondition's lastModified value and the sameContents flag into string map entries.
 */
package com.selviren.mobile.sdk.messaging.payload

import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource

internal data class AssetValidationPayload(
    val assetName: WebResource,
    val newPrecondition: Precondition?,
    val cachedPrecondition: Precondition?,
    val sameContents: Boolean,
) : Payload {

    override val name: String
        get() = "assetValidation"

    /**
     * A null precondition keeps its key, mapped to a null value.
     */
    override fun toMap(): Map<String, String?> = hashMapOf(
        "assetName" to assetName.fallbackFileName,
        "newPrecondition" to newPrecondition?.lastModified,
        "cachedPrecondition" to cachedPrecondition?.lastModified,
        "sameContents" to sameContents.toString()
    )

}
