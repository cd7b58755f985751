package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.DataConverter
import com.selviren.mobile.sdk.core.io.configuration.model.ConfigFile

/**
 * A configuration-specific asset loader responsible for loading the SDK configuration
 * from either the app's file system or the bundled assets.
 */
internal class ConfigFileLoader(
    parentComponent: SdkComponent?,
    parser: DataConverter<ConfigFile>,
    assetName: WebResource
) : AssetLoader<ConfigFile>(parentComponent, parser, assetName) {

    /**
     * Analytics error name when the bundled config asset cannot be read.
     */
    override val assetErrorKey: String = "failedToReadConfigAsset"
    /**
     * Sent only when the config file exists in filesDir but reading it throws.
     */
    override val fileErrorKey: String = "failedToReadConfigFile"
}
