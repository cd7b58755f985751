package com.selviren.mobile.sdk.core.natives.fullscreen.dialog

import android.app.Dialog
import android.os.Bundle

/**
 * The interface for passing [onCreateDialog] handling to a listener.
 */
internal interface OnCreateDialogListener {
    /**
     * Called with the created [Dialog].
     */
    fun onCreateDialog(dialog: Dialog, savedInstanceState: Bundle?)
}
