/*
 * Keeps the SDK version as a compile-time constant string. checkVersion logs it at info level
 * under a fixed tag.
 */
package com.selviren.mobile.sdk.core.natives.version

import android.util.Log
import com.selviren.mobile.sdk.component.SdkComponent

/**
 * Knows the version of the SDK and tells the console which one is running.
 */
internal class SDKVersionController(val component: SdkComponent?) {

    /**
     * Writes the running SDK version to the console.
     */
    fun checkVersion() {
        Log.i("SelvirenMobileSDK", "SDK version $VERSION")
    }

    companion object {
        const val VERSION = "2.1.6"
    }
}
