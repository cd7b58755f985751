/*
 * Builds a non-dismissable-by-touch progress dialog whose content is configured only from the
 * fragment arguments: a message resource id, a message string and a cancellable flag. When the
 * dialog is cancellable, cancelling it forwards to the host activity's onBackPressed if the host
 * is a BaseActivity. When it is not, back key presses are consumed by a key listener.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.ui.activity.BaseActivity;

public class GenericProgressDialogFragment extends DialogFragment {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        final Activity activity = getActivity();
        if (activity instanceof BaseActivity) {
            // let the activity handle "back" behavior
            activity.onBackPressed();
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // extract the caller's configuration
        final Bundle arguments = getArguments();
        // The arguments bundle must be non-null. A missing id defaults to 0, which the check below
        // treats as no resource, and cancellable defaults to true.
        final int messageId = arguments.getInt("message_resource_id", 0);
        final String message = arguments.getString("message", null);
        final boolean cancellable = arguments.getBoolean("cancellable", true);
        // build the content area
        View view = View.inflate(getActivity(), R.layout.dialog_generic_progress, null);
        // load the animation
        view.findViewById(R.id.red_horizon).startAnimation(AnimationUtils.loadAnimation(Controller.getInstance(), R.anim.fade));
        // build the dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // apply the message resource if given, otherwise the message text if given
        TextView txt = view.findViewById(R.id.txt_message);
        // A positive resource id wins over the message text. With neither given, the layout's own
        // text stays.
        if (messageId > 0) {
            txt.setText(messageId);
        } else if (!TextUtils.isEmpty(message)) {
            txt.setText(message);
        }
        // attach the specified contents
        builder.setView(view);
        // build the dialog
        final AlertDialog dialog = builder.create();
        final Window window = dialog.getWindow();
        if (window != null) {
            // let the background color be transparent
            window.setBackgroundDrawable(new ColorDrawable(Controller.getInstance().getColor(R.color.transparent)));
        }
        // Touching outside never cancels, whatever the flag says, so only back can cancel, and
        // only when cancellable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(cancellable);
        if (!cancellable) {
            // Returning true for KEYCODE_BACK swallows that key, while every other key passes
            // through unhandled.
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(@NonNull final DialogInterface dialog, final int keyCode, @NonNull final KeyEvent event) {
                    // consume the back button since the dialog cannot be cancelled
                    return keyCode == KeyEvent.KEYCODE_BACK;
                }
            });
        }
        return dialog;
    }
}
