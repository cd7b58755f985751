package com.selviren.mobile.sdk.asset.update

/**
 * Lock shared by every asset updater, so that writes of asset files never interleave.
 */
internal object AssetFileLock
