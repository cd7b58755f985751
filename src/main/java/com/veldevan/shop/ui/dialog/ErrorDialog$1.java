/*
 * Click listener that opens the details dialog for its errorDialog's error; errorDialog must be
 * set before any click arrives.
 */
package com.veldevan.shop.ui.dialog;

import android.content.DialogInterface;

import androidx.annotation.NonNull;

class ErrorDialog$1 implements DialogInterface.OnClickListener {
	ErrorDialog errorDialog;

	@Override
	public void onClick(@NonNull DialogInterface dialog, int which) {
		ErrorDialog.showDetailsDialog(this.errorDialog, this.errorDialog.error);
	}
}
