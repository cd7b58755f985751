/*
 * Shows an AppError in plain AlertDialogs built on a stored context. showMessageDialog displays
 * only the localized message. The static showDetailsDialog adds the error code, any debug info,
 * the formatted call stack, the error date and any debug date-time from Prefs. Both do nothing
 * when the context is null.
 */
package com.veldevan.shop.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.service.DebugService;
import com.veldevan.shop.ui.activity.BaseActivity;

import java.util.Date;

public class ErrorDialog {

	AppError error;
	private String title;
	private Context context;

	public ErrorDialog(@NonNull Context context, @NonNull AppError error, @Nullable String title) {
		this.context = context;
		this.error = error;
		this.title = title;
	}

	static void showDetailsDialog(ErrorDialog errorDialog, AppError error) {
		if (null != errorDialog.context) {
			// Debug info, error date and debug date-time are appended only when non-null, so
			// without them the text is just message, code and call stack.
			String details = error.getLocalizedMessage() + "\n"
				+ error.getCode() + "\n";
			String debugInfo = error.getDebugInfo();
			if(null != debugInfo) {
				details = TextUtils2.concatThreeStrings(details, debugInfo, "\n");
			}
			details = TextUtils2.newBuilderWithString(details).append(Logger.formatCallStack(error.getStackTrace())).toString();
			Date errorDate = error.getDate();
			if (null != errorDate) {
				details = TextUtils2.newBuilderWithString(details).append(errorDate.toString()).toString();
			}
			Date debugDateTime = Prefs.getInstance().getDebugDateTime();
			if (null != debugDateTime) {
				details = TextUtils2.newBuilderTwoStrings(details, "\n").append(debugDateTime.toString()).toString();
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(errorDialog.context);
			builder.setTitle(errorDialog.title);
			builder.setMessage(details);
			builder.setNeutralButton(Controller.getInstance().getString(R.string.dlg_ok), null);

			AlertDialog dlg = builder.create();
			dlg.show();
		}
	}

	public void showMessageDialog() {
		if (null != context) {
			if (context instanceof BaseActivity) {
				// A BaseActivity that reports lost state gets no dialog, and the error is then not
				// shown at all.
				if (((BaseActivity) context).isStateLost()) {
					return;
				}
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(title);
			String message = error.getLocalizedMessage();
			builder.setMessage(message);
			builder.setNeutralButton(Controller.getInstance().getString(R.string.dlg_ok), null);
			DebugService debugService = DebugService.instance;

			AlertDialog dlg = builder.create();
			dlg.show();
		}

	}
}
