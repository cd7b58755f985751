/*
 * Pairs a loaded value of any type with an optional source string.
 */
package com.selviren.mobile.sdk.asset.cache

internal data class AssetData<T>(val data: T, val source: String?)
