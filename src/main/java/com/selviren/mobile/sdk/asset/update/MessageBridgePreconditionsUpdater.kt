/*
 * Binds AssetUpdater to Precondition data; the file write, the locking and the failure reporting
 * are all inherited.
 */
package com.selviren.mobile.sdk.asset.update

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.Precondition
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

/**
 * Updater for the 'message bridge preconditions' web resource
 */
internal class MessageBridgePreconditionsUpdater(
    parentComponent: SdkComponent?,
    assetParser: DataConverter<Precondition>,
    assetName: WebResource
) : AssetUpdater<Precondition>(parentComponent, assetParser, assetName) {

    /**
     * Used as the key of the error event when writeAssetContent throws, so write failures for this
     * resource are reported apart from the others.
     */
    override val failureKey: String = "failedToUpdateMessageBridgePreconditions"
}
