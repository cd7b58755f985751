package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

/**
 * A MessageBridge-specific asset loader used to load the message bridge preconditions
 * from the file system or the bundled assets.
 */
internal class MessageBridgePreconditionsLoader(
    parentComponent: SdkComponent?,
    assetParser: DataConverter<Precondition>,
    assetName: WebResource
) : AssetLoader<Precondition>(parentComponent, assetParser, assetName) {

    /**
     * Analytics error name when the bundled message bridge preconditions asset cannot be read.
     */
    override val assetErrorKey: String = "failedToReadMessageBridgePreconditionsAsset"
    /**
     * Sent only when the preconditions file exists in filesDir but reading it throws.
     */
    override val fileErrorKey: String = "failedToReadMessageBridgePreconditionsFile"
}
