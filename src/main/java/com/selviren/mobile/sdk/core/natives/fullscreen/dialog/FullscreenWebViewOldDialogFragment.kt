package com.selviren.mobile.sdk.core.natives.fullscreen.dialog

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.content.DialogInterface
import android.os.Bundle
import android.webkit.WebView

import androidx.fragment.app.FragmentActivity

import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsResultCallback
import com.selviren.mobile.sdk.a.params.WeakDelegate
import com.selviren.mobile.sdk.a.params.codec.PermissionRequester

/**
 * [DialogFragment] implementation hosting the fullscreen [WebView].
 */
@Suppress("DEPRECATION")
internal class FullscreenWebViewOldDialogFragment :
    DialogFragment(), FullscreenDialogAbstraction {

    /**
    The [WebView] that is going to be shown in the [Dialog].
     */
    override var webView: WebView? = null

    /**
     * Listener used when the [Dialog] is created.
     */
    override var onCreateDialogListener: OnCreateDialogListener? by WeakDelegate()

    /**
     * Receives the cancel and dismiss events of this dialog fragment.
     */
    override var dialogListener: DialogInterface? by WeakDelegate()

    /**
     * The parent [SdkComponent].
     */
    override var parentComponent: SdkComponent? by WeakDelegate()

    /**
     * Requests the given permissions and forwards the result to [resultCallback].
     */
    override fun onPermissionsRequired(permissions: Array<String>, resultCallback: PermissionsResultCallback) {
        // Only the all-granted flag is forwarded. The other values the requester reports are
        // ignored, so a partial grant counts as a refusal.
        PermissionRequester.requestPermissions(this, permissions) { allGranted, _, _, _ ->
            resultCallback.onResult(allGranted)
        }
    }

    /**
     * Sets whether the dialog is cancelable.
     */
    override fun setDialogCancelable(isCancelable: Boolean) {
        setCancelable(isCancelable)
    }

    /**
     * Check if the dialog fragment is attached to a host.
     */
    override fun isAttachedToHost(): Boolean {
        // All three must be non-null. If any one is null, the fragment is treated as not attached.
        return context != null && activity != null && host != null
    }

    /**
     * Checks whether the fragment is visible or its [Dialog] is showing.
     */
    override fun isDialogShowing(): Boolean {
        /* [isVisible] is false if the dialog fragment is detached from the host activity */
        return isVisible || dialog?.isShowing == true
    }

    /**
     * The [DialogFragment] method override used to forward the event using [dialogListener].
     */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        dialogListener?.cancel()
    }

    /**
     * The [DialogFragment] method override that dismisses the dialog when there is nothing to show.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dismiss when there is neither a web view nor a listener for the dialog.
        if (webView == null && onCreateDialogListener == null) {
            // A fragment recreated by the system is a new instance with these fields unset.
            // Dismissing it avoids an empty dialog.
            dismiss()
        }
    }

    /**
     * The [DialogFragment] method override that creates the [Dialog] through [createDialog].
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The framework calls onCreateDialog only while the fragment is attached, so context is
        // set here. Otherwise the `!!` throws.
        val context = this.context!!
        return createDialog(savedInstanceState, context, arguments)
    }

    /**
     * The [DialogFragment] method override used to unregister from the permissions controller.
     */
    override fun onDestroy() {
        super.onDestroy()

        // Unregistering here means no later permission result is delivered to this destroyed
        // fragment.
        permissionsController?.unregister(this)
    }

    /**
     * The [DialogFragment] method override used to forward the event using [dialogListener].
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        dialogListener?.dismiss()
    }

    /**
     * The [DialogFragment]'s [onRequestPermissionsResult] is override and handled by marshalling its data to [PermissionRequester].
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // PermissionRequester matches requestCode to the callback that was registered in
        // onPermissionsRequired.
        PermissionRequester.handleResult(requestCode, permissions, grantResults)
    }

    /**
     * The [DialogFragment]'s [onSaveInstanceState] is override in order to save the [webView] state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // The web view writes its state into the same bundle before the base class adds the
        // fragment's own state.
        webView?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * Show the [dialog] using [DialogFragment] `show` method.
     */
    override fun showDialog(activity: Activity, tag: String?): Boolean {
        // This is a platform DialogFragment, so it is shown through the platform fragmentManager
        // even when the activity is a FragmentActivity.
        when (activity) {
            is FragmentActivity -> show(activity.fragmentManager, tag)
            else -> show(activity.fragmentManager, tag)
        }

        // Always true. show only commits a transaction, so the dialog may not be showing yet when
        // this returns.
        return true
    }

    /**
     * Fallback showing is not supported here.
     */
    override fun showFallback(activity: Activity, tag: String?): Boolean {
        // Always false, so callers cannot rely on fallback showing with this class.
        return false
    }
}
