package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

/**
 * A KlarnaPayments wrapper-specific asset loader used to load the wrapper preconditions
 * from the file system or the bundled assets.
 */
internal class KpWrapperPreconditionsLoader(
    parentComponent: SdkComponent?,
    assetParser: DataConverter<Precondition>,
    assetName: WebResource
) : AssetLoader<Precondition>(parentComponent, assetParser, assetName) {

    /**
     * Analytics error name when the bundled wrapper preconditions asset cannot be read.
     */
    override val assetErrorKey: String = "failedToReadKpWrapperPreconditionsAsset"
    /**
     * Sent only when the wrapper preconditions file exists in filesDir but reading it throws.
     */
    override val fileErrorKey: String = "failedToReadKpWrapperPreconditionsFile"
}
