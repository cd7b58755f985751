/*
 * Asks the user to re-enter their password before a suspended network authority continues, and
 * reports the outcome to that authority. onCreateDialog reads the message, the confirm label and
 * the authority uid from the arguments and builds the view. Once the dialog is shown, the positive
 * button is rewired so that a tap runs verifyPassword without closing the dialog. A match resumes
 * the authority with true; a final mismatch, the cancel button or a back-out resumes it with
 * false.
 */
package com.veldevan.shop.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.R;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.network.Network;

import java.util.Objects;

public class ReAuthorizeDialogFragment extends BaseDialogFragment {
	private static final String TAG = ReAuthorizeDialogFragment.class.getSimpleName();
	private static final String MESSAGE_KEY = "MESSAGE_KEY";
	private static final String CONFIRM_KEY = "CONFIRM_KEY";
	private final static String AUTHORITY_UID_KEY = "AUTHORITY_UID_KEY";

	private TextView titleView;
	private TextView messageView;
	private EditText passwordInput;

	private int remainingAttempts;
	private String authorityUid;

	@NonNull
	public String getLogTag() {
		return TAG;
	}

	@Override
	public void onCancel(@NonNull DialogInterface dlg) {
		super.onCancel(dlg);
		reportResult(false);
	}

	private void reportResult(boolean isAuthorized) {
		// If no authority matches the uid, the outcome is only logged and nothing is resumed.
		Authority authority = Network.getInstance().findAuthority(authorityUid);
		if (null != authority) {
			authority.resumeSuspended(isAuthorized, null);
		} else {
			Logger.e(this, "Internal Error - ReAuthorization Authority Failed");
		}
	}

	static void verifyPassword(ReAuthorizeDialogFragment fragment) {
		if (null == fragment) {
			throw null;
		}
		String storedPassword = LoginStatus.getCredentials().getPassword();
		String inputPassword = fragment.passwordInput.getText().toString();
		if (Objects.equals(storedPassword, inputPassword)) {
			fragment.reportResult(true);
			fragment.dismiss();
		} else {
			// The counter starts at 3, so mismatches one to three show the warning and clear the
			// input, and the fourth reports false and closes the dialog.
			if (fragment.remainingAttempts > 0) {
				fragment.remainingAttempts--;
				fragment.titleView.setText(R.string.reauthorize_passwords_mismatch_title);
				fragment.titleView.setTextColor(fragment.getResources().getColor(R.color.colorAlert));
				fragment.messageView.setText(R.string.reauthorize_passwords_mismatch_message);
				fragment.passwordInput.setText("");
			} else {
				fragment.reportResult(false);
				fragment.dismiss();
			}
		}
	}

	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		// Reset on each dialog creation, so a recreated dialog gets three fresh retries.
		remainingAttempts = 3;

		Bundle args = getArguments();
		// The arguments are dereferenced directly, so the fragment must be created with a bundle
		// that holds these keys.
		String messageText = args.getString(MESSAGE_KEY);
		String confirmText = args.getString(CONFIRM_KEY);
		authorityUid = args.getString(AUTHORITY_UID_KEY);

		Context ctx = getContext();
		View content = LayoutInflater.from(ctx).inflate(R.layout.reauthorize_dlg_password, null);
		titleView = content.findViewById(R.id.reauthorize_title);
		messageView = content.findViewById(R.id.reauthorize_message);
		passwordInput = content.findViewById(R.id.reauthorize_password);

		titleView.setText(R.string.reauthorize_title_authorization_required);
		messageView.setText(messageText);

		AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(ctx);
		dlgBuilder.setView(content);
		dlgBuilder.setPositiveButton(confirmText, null);
		dlgBuilder.setNegativeButton(R.string.reauthorize_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(@NonNull DialogInterface dialog, int which) {
				ReAuthorizeDialogFragment.this.reportResult(false);
			}
		});
		AlertDialog dlg = dlgBuilder.create();
		// The listener is set after show because the button exists only then; replacing
		// AlertDialog's default handler keeps the dialog open so a wrong password can be retried.
		dlg.setOnShowListener(new DialogInterface.OnShowListener() {
			public void onShow(DialogInterface shownDialog) {
				((AlertDialog) shownDialog).getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					public void onClick(@NonNull View view) {
						ReAuthorizeDialogFragment.verifyPassword(ReAuthorizeDialogFragment.this);
					}
				});
			}
		});

		return dlg;
	}
}
