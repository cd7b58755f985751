/*
 * Describes a fullscreen dialog that holds the payment web view and also acts as the handler that
 * asks the user for permissions. createDialog takes the web view out of any parent it still has
 * and builds a black, title-less fullscreen Dialog around it. It restores the view's state when a
 * saved Bundle is given, registers the dialog with the permissions controller, and only then
 * passes the finished dialog to the listener.
 */
package com.selviren.mobile.sdk.core.natives.fullscreen.dialog

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.ViewGroup
import android.webkit.WebView
import com.selviren.mobile.sdk.component.SdkComponent
import com.selviren.mobile.sdk.core.natives.permissions.PermissionsController

/**
 * A dialog showing a [webView] in fullscreen. While it shows, it asks the user for the
 * permissions the web content needs.
 */
internal interface FullscreenDialogAbstraction : SdkComponent, PermissionsController.Handler {

    var webView: WebView?

    var onCreateDialogListener: OnCreateDialogListener?

    /**
     * Told when the dialog is cancelled or dismissed.
     */
    var dialogListener: DialogInterface?

    fun setDialogCancelable(isCancelable: Boolean)

    fun isAttachedToHost(): Boolean

    fun isDialogShowing(): Boolean

    fun showDialog(activity: Activity, tag: String?): Boolean

    fun showFallback(activity: Activity, tag: String?): Boolean

    /**
     * A fullscreen dialog holding the web view, restored from [savedInstanceState] when there is
     * one; the listener may adjust it.
     */
    fun createDialog(savedInstanceState: Bundle?, context: Context, arguments: Bundle?): Dialog {
        val dialog = Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen)
        webView?.let { view ->
            (view.parent as? ViewGroup)?.removeView(view)
            savedInstanceState?.let { view.restoreState(it) }
            dialog.setContentView(view)
        }
        // When permissionsController is null the dialog is still built and returned, but no
        // permission handler is registered for it.
        permissionsController?.register(this)
        onCreateDialogListener?.onCreateDialog(dialog, savedInstanceState)
        return dialog
    }
}
