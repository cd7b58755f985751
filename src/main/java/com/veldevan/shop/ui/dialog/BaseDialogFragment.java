/*
 * Gives the positive and negative buttons of a dialog fragment a semibold typeface, loaded once
 * for the class, and a theme-resolved text color each time the fragment starts.
 */
package com.veldevan.shop.ui.dialog;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Typeface;
import android.widget.Button;

import app.gateway.TextUtils2;

import com.veldevan.shop.R;

public class BaseDialogFragment extends DialogFragment {
	private final static Typeface semiboldTypeface = TextUtils2.loadTypeface("fonts/Calibre-Semibold.otf");

	private void styleButton(final Button button) {
		if (null != button) {
			button.setTypeface(semiboldTypeface);
			button.setTextColor(getResources().getColor(R.color.colorMineShaft, getActivity().getTheme()));
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The cast assumes subclasses build an AlertDialog; a button the dialog lacks comes back
		// null, and styleButton skips it.
		final AlertDialog dlg = (AlertDialog) getDialog();
		if (null != dlg) {
			final Button confirmButton = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
			styleButton(confirmButton);
			final Button cancelButton = dlg.getButton(AlertDialog.BUTTON_NEGATIVE);
			styleButton(cancelButton);
		}
	}
}
