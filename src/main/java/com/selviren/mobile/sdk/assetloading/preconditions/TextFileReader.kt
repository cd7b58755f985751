/*
 * Reads a whole file as UTF-8 text, one call at a time.
 */
package com.selviren.mobile.sdk.assetloading.preconditions

import java.io.File
import java.io.IOException

internal object TextFileReader {

    @Synchronized
    @Throws(IOException::class)
    fun readFileText(file: File): String = file.readText()
}
