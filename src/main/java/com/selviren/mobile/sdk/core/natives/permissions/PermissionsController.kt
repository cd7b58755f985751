/*
 * Sends the web content's permission requests to the most recently registered handler, which can
 * ask the user. With no handler registered, it checks whether the application already holds every
 * requested permission. The handler list keeps registration order and is guarded by its own lock.
 */
package com.selviren.mobile.sdk.core.natives.permissions

import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.selviren.mobile.sdk.api.KlarnaMobileSDKCommon
import com.selviren.mobile.sdk.component.SdkComponent

/**
 * Asks for Android permissions on behalf of the web content. The screen that can show the system
 * dialog registers itself as handler; without one, only permissions already granted count.
 */
internal class PermissionsController(val component: SdkComponent?) {

    /**
     * Something that can ask the user for permissions, such as a fullscreen dialog.
     */
    interface Handler {
        fun onPermissionsRequired(permissions: Array<String>, resultCallback: PermissionsResultCallback)
    }

    private val handlers = mutableListOf<Handler>()

    fun register(handler: Handler) {
        synchronized(handlers) {
            // Removing before adding keeps each handler in the list at most once, and moves a
            // handler that registers again to the end, where requestPermissions looks.
            handlers.remove(handler)
            handlers.add(handler)
        }
    }

    fun unregister(handler: Any) {
        synchronized(handlers) { handlers.remove(handler) }
    }

    /**
     * The last registered handler asks for [permissions]; with none, the callback hears whether
     * all of them are granted already.
     */
    fun requestPermissions(permissions: List<String>, callback: PermissionsResultCallback) {
        // The handler is picked under the lock but called after the lock is released, so the lock
        // is not held while the handler runs.
        val handler = synchronized(handlers) { handlers.lastOrNull() }
        if (handler != null) {
            handler.onPermissionsRequired(permissions.toTypedArray(), callback)
            return
        }
        val context = KlarnaMobileSDKCommon.application
        // With no application context the answer is false. With a context, an empty list gives
        // true, because all() over no elements holds.
        val allGranted = context != null && permissions.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        }
        callback.onResult(allGranted)
    }
}
