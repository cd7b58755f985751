/*
 * Runs runtime permission requests for platform and AndroidX fragments and sends each result to
 * the callback given with the request. Each request takes a new code from a shared counter, and
 * its callback is stored under that code in a SparseArray until handleResult uses and removes it.
 * If the fragment has a context and every permission is already granted, no system dialog appears
 * and handleResult runs at once with all-granted results. Otherwise the fragment asks the system,
 * and the host must pass the system's answer back into handleResult.
 */
package com.selviren.mobile.sdk.a.params.codec

import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.util.SparseArray
import androidx.core.content.ContextCompat

object PermissionRequester {

    /**
     * The counter is incremented before use, so the first request code is 1001 and the next is
     * 1002.
     */
    private var nextRequestCode: Int = 1000
    private val callbacks = SparseArray<((isComplete: Boolean, requestCode: Int, grantedPermissions: Collection<String>, deniedPermissions: Collection<String>) -> Unit)?>()

    fun handleResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray?) {
        // The callback is removed before it runs, so each code fires at most once; codes with no
        // stored callback are ignored.
        val callback = callbacks[requestCode]

        if (callback != null) {
            callbacks.remove(requestCode)

            val grantedPermissions = ArrayList<String>()
            val deniedPermissions = ArrayList<String>()

            // The granted and denied lists are filled only when both arrays have the same length;
            // otherwise both lists stay empty.
            if (permissions.size == grantResults!!.size) {
                for (i in permissions.indices) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        grantedPermissions += permissions[i]
                    } else {
                        deniedPermissions += permissions[i]
                    }
                }
            }
            // isComplete is true only when every grant result is PERMISSION_GRANTED; for example,
            // results [GRANTED, DENIED] give false, with one name in each list.
            callback.invoke(grantResults.all { it == PackageManager.PERMISSION_GRANTED }, requestCode, grantedPermissions, deniedPermissions)
        }
    }

    fun requestPermissions(
        fragment: Fragment,
        permissions: Array<String>,
        callback: ((isComplete: Boolean, requestCode: Int, grantedPermissions: Collection<String>, deniedPermissions: Collection<String>) -> Unit)?
    ) {
        val requestCode = ++nextRequestCode

        callbacks.put(requestCode, callback)
        val context = fragment.context
        if (context != null) {
            val rejectedPermissions = getMissingPermissions(context, permissions)
            // In this case the callback runs synchronously, before requestPermissions returns.
            if (rejectedPermissions.isEmpty()) {
                // All permissions are granted, pretend as if the request was completed successfully
                val grantResults = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
                handleResult(requestCode, permissions, grantResults)
            } else {
                fragment.requestPermissions(permissions, requestCode)
            }
        } else {
            // Without a context the granted check is skipped and the system is asked directly.
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    /**
     * This follows the same flow for an AndroidX fragment and shares the same counter and callback
     * map, so codes from both methods come from one sequence.
     */
    @Suppress("DEPRECATION")
    fun requestPermissionsFromSupport(
        fragment: androidx.fragment.app.Fragment,
        permissions: Array<String>,
        callback: ((isComplete: Boolean, requestCode: Int, grantedPermissions: Collection<String>, deniedPermissions: Collection<String>) -> Unit)?
    ) {
        val requestCode = ++nextRequestCode

        callbacks.put(requestCode, callback)
        val context = fragment.context

        if (context != null) {
            val rejectedPermissions = getMissingPermissions(context, permissions)
            if (rejectedPermissions.isEmpty()) {
                // All permissions are granted, pretend as if the request was completed successfully
                val grantResults = IntArray(permissions.size) { PackageManager.PERMISSION_GRANTED }
                handleResult(requestCode, permissions, grantResults)
            } else {
                fragment.requestPermissions(permissions, requestCode)
            }
        } else {
            fragment.requestPermissions(permissions, requestCode)
        }
    }

    /**
     * Keeps, in input order, only the permissions that ContextCompat reports as not granted; for
     * example, [A, B] with A granted gives [B].
     */
    fun getMissingPermissions(context: Context, requiredPermissions: Array<String>): Array<String> {
        return requiredPermissions
            .filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
            .toList()
            .toTypedArray()
    }

}
