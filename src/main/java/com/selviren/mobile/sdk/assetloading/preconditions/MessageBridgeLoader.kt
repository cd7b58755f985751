/*
 * Sets up the shared loader to parse its resource into a String and to report read failures under
 * the two MessageBridge error keys below.
 */
package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

internal class MessageBridgeLoader(
    parentComponent: SdkComponent?,
    parser: DataConverter<String>,
    assetName: WebResource
) : AssetLoader<String>(parentComponent, parser, assetName) {
    override val assetErrorKey: String = "failedToReadMessageBridgeAsset"
    override val fileErrorKey: String = "failedToReadMessageBridgeFile"
}
