/*
 * Handles WebView camera and microphone requests by turning the requested web resources into
 * Android runtime permissions. It asks for those permissions through permissionsController. A
 * callback then grants or denies the original PermissionRequest based on the result.
 */
package com.selviren.mobile.sdk.core.webview.bridge

import android.Manifest
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient

import androidx.annotation.RequiresApi

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsResultCallback
import com.selviren.mobile.sdk.a.params.WeakDelegate

/**
 * Special implementation of [WebChromeClient] used to control permissions in the WebView.
 */
internal open class PermissionWebChromeClient(parentComponent: SdkComponent?) : WebChromeClient(), SdkComponent {

    /**
     * The parent component is held weakly, so this client does not keep its parent alive.
     */
    override var parentComponent: SdkComponent? by WeakDelegate(parentComponent)

    /**
     * Handle permissions to access camera and microphone.
     */
    override fun onPermissionRequest(request: PermissionRequest?) {
        val requestingVideoCapture = request?.resources?.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE) ?: false
        val requestingAudioCapture = request?.resources?.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE) ?: false

        // If neither resource is requested, the list stays empty and is still passed on.
        val androidPermissions = mutableListOf<String>()

        if (requestingVideoCapture) androidPermissions.add(Manifest.permission.CAMERA)
        if (requestingAudioCapture) androidPermissions.add(Manifest.permission.RECORD_AUDIO)

        permissionsController?.requestPermissions(
            androidPermissions,
            PermissionRequestCallback(request),
        )
    }

    @RequiresApi
    private class PermissionRequestCallback(private val request: PermissionRequest?) : PermissionsResultCallback {
        override fun onResult(allGranted: Boolean) {
            if (allGranted) {
                // Grants only the camera and microphone resources mapped above.
                val mapped = request?.resources?.filter {
                    it == PermissionRequest.RESOURCE_VIDEO_CAPTURE || it == PermissionRequest.RESOURCE_AUDIO_CAPTURE
                }?.toTypedArray()
                // Only the two mapped resources are granted. For example, a request for video
                // capture and protected media ID grants just video capture, and a request with
                // neither resource is denied.
                if (mapped.isNullOrEmpty()) request?.deny() else request?.grant(mapped)
            } else {
                request?.deny()
            }
        }
    }
}
