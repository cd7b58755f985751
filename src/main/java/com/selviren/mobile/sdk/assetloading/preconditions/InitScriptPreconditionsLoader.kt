package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

/**
 * An InitScript-specific asset loader used to load the init script preconditions
 * from the file system or the bundled assets.
 */
internal class InitScriptPreconditionsLoader(
    parentComponent: SdkComponent?,
    assetParser: DataConverter<Precondition>,
    assetName: WebResource
) : AssetLoader<Precondition>(parentComponent, assetParser, assetName) {

    /**
     * Analytics error name when the bundled init script preconditions asset cannot be read.
     */
    override val assetErrorKey: String = "failedToReadInitScriptPreconditionsAsset"
    /**
     * Sent only when the preconditions file exists in filesDir but reading it throws.
     */
    override val fileErrorKey: String = "failedToReadInitScriptPreconditionsFile"
}
