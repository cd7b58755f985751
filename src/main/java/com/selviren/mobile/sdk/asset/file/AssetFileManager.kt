package com.selviren.mobile.sdk.asset.file

import android.content.Context
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.asset.cache.WebResource
import com.selviren.mobile.sdk.core.io.asset.converter.PreconditionConverter
import com.selviren.mobile.sdk.assetloading.preconditions.AssetTextReader
import com.selviren.mobile.sdk.assetloading.preconditions.TextFileReader
import com.selviren.mobile.sdk.logging.KlarnaLogger
import java.io.File

/**
 * Helper class to manage logic for the application's internal storage [Context.getFilesDir]
 */
internal object AssetFileManager {

    /**
     * Copies a Web Resource from the assets folder to the application's internal storage
     *
     * @param context A [Context] to use for file operations
     * @param asset The [WebResource] to copy to the file
     */
    internal fun copyAssetToFile(context: Context, asset: WebResource?) {
        // Check that the asset argument is not null; if it is, return from the function
        asset ?: return

        // Every failure here, such as a missing asset or an I/O error, is only logged, so the
        // caller gets no result; the old file may already be deleted.
        try {
            // Delete the file that corresponds to the asset being copied
            context.deleteFile(asset.fallbackFileName)

            // Open input stream to read the asset
            val inputStream = context.assets.open(asset.fileName, Context.MODE_PRIVATE)
            // Open output stream to write to the new file
            val outputStream = context.openFileOutput(asset.fallbackFileName, Context.MODE_PRIVATE)

            // Define buffer to hold data being copied
            val buffer = ByteArray(8192)
            // read returns -1 at end of stream, which ends the loop; an empty asset leaves an
            // empty file.
            var length = inputStream.read(buffer)

            // Read from the input stream and write to the output stream until all of the data is copied
            while (length >= 0) {
                // Only the first length bytes are valid. A 20000-byte asset is written as 8192,
                // 8192 and 3616 bytes, then read returns -1.
                outputStream.write(buffer, 0, length)
                length = inputStream.read(buffer)
            }

            // Close both input and output streams
            inputStream.close()
            outputStream.close()
        } catch (e: Throwable) {
            // Log an error message if an exception occurs during the process
            KlarnaLogger.log(
                this,
                "Failed to copy from assets, error: ${e.message}"
            )
        }
    }

    /**
     * Check if the asset is newer than the file by comparing the "lastModified" timestamps of their preconditions
     *
     * @param component The parent [SdkComponent] for the precondition converter
     * @param context A [Context] to use for file operations
     * @param asset The [WebResource] to compare with the file
     *
     * @return Boolean represents if the asset has newer timestamp than the file
     */
    internal fun isAssetOutdated(component: SdkComponent?, context: Context, asset: WebResource?): Boolean {
        // Return false if asset is null
        asset ?: return false

        try {
            // Get the file associated with the asset name
            val assetFile = File(context.filesDir, asset.fallbackFileName)
            // With no copied file there is nothing to compare against, so this reports not
            // outdated.
            if (!assetFile.exists()) {
                return false
            }

            // Take the source of the file & deserialize it to Precondition
            val converter = PreconditionConverter(component)
            val fileJsonString = TextFileReader.readFileText(assetFile)
            // A file whose precondition can't be parsed counts as outdated, so the bundled asset
            // can replace it.
            val filePrecondition = converter.deserialize(fileJsonString) ?: return true

            // Take the source of asset & deserialize it to Precondition
            val assetJsonString = AssetTextReader.readAssetText(asset.fileName)
            // If the bundled precondition can't be parsed, the result is false and the existing
            // file is kept.
            val assetPrecondition = converter.deserialize(assetJsonString)

            // Compare "lastModified" timestamp of both objects
            // Returns true if "lastModified" of asset is after the one of the file
            return if (assetPrecondition == null) false else {
                val assetDate = assetPrecondition.parseLastModified()
                val fileDate = filePrecondition.parseLastModified()
                // Only a strictly newer asset date counts; equal dates or an unparsable date on
                // either side give false.
                assetDate != null && fileDate != null && assetDate > fileDate
            }
        } catch (e: Throwable) {
            KlarnaLogger.log(
                this,
                "Failed to compare asset (${asset.fileName}) with file (${asset.fallbackFileName}), error: ${e.message}"
            )
            // Any exception means not outdated, so the current file stays in use.
            return false
        }
    }
}
