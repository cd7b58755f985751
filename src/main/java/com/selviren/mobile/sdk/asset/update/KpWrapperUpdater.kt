/*
 * Binds AssetUpdater to plain String data; everything except the failure key is inherited.
 */
package com.selviren.mobile.sdk.asset.update

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter

/**
 * Updater for the 'KP Wrapper' web resource
 */
internal class KpWrapperUpdater(
    parentComponent: SdkComponent?,
    parser: DataConverter<String>,
    assetName: WebResource
) : AssetUpdater<String>(parentComponent, parser, assetName) {

    /**
     * Used as the error event key when writing this resource's file throws.
     */
    override val failureKey: String = "failedToUpdateKpWrapper"
}
