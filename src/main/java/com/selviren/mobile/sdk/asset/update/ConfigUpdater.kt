/*
 * Binds AssetUpdater to ConfigFile data; the file write, the locking and the failure reporting are
 * all inherited.
 */
package com.selviren.mobile.sdk.asset.update

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigFile

/**
 * Updater for the 'config' web resource
 */
internal class ConfigUpdater(
    parentComponent: SdkComponent?,
    parser: DataConverter<ConfigFile>,
    assetName: WebResource
) : AssetUpdater<ConfigFile>(parentComponent, parser, assetName) {

    /**
     * Used as the error event key when writing this resource's file throws.
     */
    override val failureKey: String = "failedToUpdateConfig"
}
