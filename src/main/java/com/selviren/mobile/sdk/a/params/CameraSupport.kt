package com.selviren.mobile.sdk.a.params

import android.content.pm.PackageManager
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon

/***
 * Util object which is used to determine if client possess a camera
 */
object CameraSupport {

    fun isCameraAvailable(): Boolean {
        // With no registered application this returns true, treating a camera as present.
        val context = KlarnaMobileSDKCommon.application ?: return true
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }
}
