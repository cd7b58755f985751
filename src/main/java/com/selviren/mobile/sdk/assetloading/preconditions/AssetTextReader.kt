/*
 * Reads a bundled asset as UTF-8 text through the application's AssetManager and closes the stream
 * afterwards; it returns null when no application is set, and open errors propagate to the caller.
 */
package com.selviren.mobile.sdk.assetloading.preconditions

import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import java.io.IOException
import java.io.InputStreamReader
import kotlin.text.Charsets

internal object AssetTextReader {

    @Throws(IOException::class)
    fun readAssetText(assetName: String): String? {
        val appContext = KlarnaMobileSDKCommon.application?.applicationContext
        return appContext?.assets?.open(assetName, 0)?.use { inputStream ->
            InputStreamReader(inputStream, Charsets.UTF_8).readText()
        }
    }
}
