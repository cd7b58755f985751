/*
 * Single-method callback that reports the overall result of a permission request.
 */
package com.selviren.mobile.sdk.core.natives.permissions

/**
 * Told whether every permission asked for was granted.
 */
internal interface PermissionsResultCallback {
    fun onResult(allGranted: Boolean)
}
