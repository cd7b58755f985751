/*
 * Builds and shows platform AlertDialogs of several shapes from one shared instance, plus an
 * ErrorDialog and a fragment-based re-authorization dialog. Most entry points first check that the
 * Context is an Activity that is not destroyed, and do nothing otherwise. The error and
 * re-authorization paths also check whether they run on the main thread. If not, they repost
 * themselves through the root activity's runOnUiThread and return. Fixed texts such as button
 * labels and the confirm dialog's strings come from string resources, mostly read through
 * Controller.
 */
package com.veldevan.shop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.dialog.ErrorDialog;
import com.veldevan.shop.ui.dialog.ReAuthorizeDialogFragment;
import com.veldevan.shop.ui.view.LuluEditText;

/**
 * Keeps no fields besides instance, so each call builds its dialog afresh and nothing carries over
 * between calls.
 */
public class AlertController {

    /**
     * The one instance; public so that Kotlin callers can read it as AlertController.instance.
     */
    @NonNull
    public static final AlertController instance = new AlertController();

    /**
     * Returns the one instance, reused by every call.
     */
    @NonNull
    public static AlertController getInstance() {
        return instance;
    }

    /**
     * True only for an Activity that is not yet destroyed. Null, an application Context or any
     * other non-Activity context gives false, so callers return before building a dialog on a
     * window that cannot host it.
     */
    private boolean isActivityAlive(@Nullable Context context) {
        return (context instanceof Activity) && !((Activity) context).isDestroyed();
    }

    /**
     * Shows a dialog with one text field whose hint is hint. The positive button starts disabled
     * and is re-enabled by the watcher below; positiveListener runs when it is tapped.
     */
    public void showInputDialog(@Nullable final Context context, @Nullable String message, @Nullable String title, @Nullable String hint, @Nullable final Integer maxLength, @NonNull String positiveText, @Nullable String negativeText, @Nullable DialogInterface.OnClickListener positiveListener, @Nullable DialogInterface.OnClickListener negativeListener) {
        if (!isActivityAlive(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent because the dialog supplies the container through setView.
        View view = inflater.inflate(2131558469, null);

        ((LuluEditText) view.findViewById(2131362073)).setHint(hint);
        builder.setView(view);

        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, null);

        AlertDialog dialog = builder.create();
        // show() must come before getButton, because the dialog's buttons are only created when it
        // is first shown and getButton returns null before that.
        dialog.show();

        final View positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // Off from the start, so nothing can be submitted before the first edit, even when
        // maxLength is null.
        positiveButton.setEnabled(false);

        EditText editText = ((LuluEditText) view.findViewById(2131362073)).getEditText();
        // LengthFilter stops typed or pasted text at maxLength characters, so the length can reach
        // maxLength but never pass it. setFilters replaces any filters the field already had.
        if (maxLength != null) {
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
        }
        // The positive button is only enabled once the input has exactly the required length
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // With maxLength 6, five characters leave the button off, the sixth turns it on,
                // and deleting one turns it off again. With maxLength null, any edit enables it,
                // even clearing the field. The Integer is unboxed for the == comparison with the
                // int length.
                positiveButton.setEnabled(maxLength == null || s.length() == maxLength);
            }
        });
    }

    /**
     * Same as showCancelableDialog with isCancelable true, so the back key can dismiss it.
     */
    public void showDialog(@Nullable Context context, @Nullable String message, @Nullable String title, @NonNull String positiveText, @Nullable String negativeText, @Nullable DialogInterface.OnClickListener positiveListener, @Nullable DialogInterface.OnClickListener negativeListener) {
        showCancelableDialog(context, message, title, positiveText, negativeText, positiveListener, negativeListener, true);
    }

    public void showCancelableDialog(@Nullable Context context, @Nullable String message, @Nullable String title, @NonNull String positiveText, @Nullable String negativeText, @Nullable DialogInterface.OnClickListener positiveListener, @Nullable DialogInterface.OnClickListener negativeListener, boolean isCancelable) {
        if (!isActivityAlive(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(positiveText, positiveListener);
        builder.setNegativeButton(negativeText, negativeListener);

        // false blocks both the back key and touch-outside cancel, so the dialog closes only
        // through a button.
        builder.setCancelable(isCancelable);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Yes/no dialog whose four texts all come from string resources. Only the positive button gets
     * a listener; the negative one just dismisses.
     */
    public void showConfirmDialog(@NonNull Context context, @Nullable DialogInterface.OnClickListener positiveListener) {
        String title = Controller.getInstance().getString(2131886777);
        String message = Controller.getInstance().getString(2131886776);
        String positive = Controller.getInstance().getString(2131887348);
        String negative = Controller.getInstance().getString(2131886475);
        showDialog(context, message, title, positive, negative, positiveListener, null);
    }

    /**
     * Off the main thread this calls itself again through the root activity and returns. The
     * liveness check runs on both passes, so a context destroyed in between shows nothing. With no
     * root activity, the call is dropped.
     */
    public void showErrorDialog(@Nullable final Context context, @NonNull final AppError error, @Nullable final String title) {
        if (!isActivityAlive(context)) return;
        boolean isUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        if (!isUiThread) {
            Activity currentActivity = Controller.getInstance().getRootActivity();
            if (currentActivity == null) return;

            currentActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(context, error, title);
                }
            });
            return;
        }

        new ErrorDialog(context, error, title).showMessageDialog();
    }

    /**
     * Single-button alert whose button label is a string resource. The button has no listener, so
     * tapping it only closes the dialog.
     */
    public void showAlert(@Nullable Context context, @Nullable String message, @Nullable String title) {
        if (!isActivityAlive(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);

        builder.setPositiveButton(2131887348, null);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * The string-resource form. A null Context falls back to the root activity, so routes without
     * a calling context can still alert.
     */
    public void showAlert(@Nullable Context context, int titleId, int messageId) {
        Context alertContext = context != null ? context : Controller.getInstance().getRootActivity();
        // Strings are read as message then title, to match the String overload's parameter order
        // even though this method takes titleId first. If both context and the root activity are
        // null, that overload returns without showing anything.
        showAlert(alertContext, Controller.getInstance().getString(messageId), Controller.getInstance().getString(titleId));
    }

    /**
     * A list of choices under the message. The listener gets the chosen index and false, or -1 and
     * true when the dialog is cancelled.
     */
    public void showAlert(@Nullable Context context, int messageId, @NonNull List<String> choices, @NonNull final Function2<Integer, Boolean, Unit> listener) {
        if (!isActivityAlive(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The resource fills the title slot, leaving the body for the item list.
        builder.setTitle(messageId);
        // toArray with a zero-length array allocates a CharSequence array of the list's size.
        // String elements are CharSequence, so the copy holds.
        builder.setItems(choices.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the zero-based position in choices, so tapping the third entry passes 2
                // and false. Choosing an item dismisses the dialog without calling onCancel.
                listener.invoke(which, false);
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Fires on back press or an outside tap, never on an item choice, so -1 cannot
                // clash with a real index.
                listener.invoke(-1, true);
            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Single-button dialog with a resource label. isCancelable decides whether back can dismiss
     * it, and cancelListener runs only on such a cancel, not after the button.
     */
    public void showOkDialog(@Nullable Context context, @Nullable String message, @Nullable String title, DialogInterface.OnClickListener listener, boolean isCancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        if (!isActivityAlive(context)) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(isCancelable);
        builder.setOnCancelListener(cancelListener);

        builder.setPositiveButton(2131887348, listener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Takes no Context and always uses the root activity. Off the main thread it reposts itself to
     * that activity when one exists. On the main thread it shows only when the activity exists and
     * isStateLost is false.
     */
    public void showReAuthorizeDialog(@Nullable final String message, @NonNull final String confirmText, @NonNull final String authorityUid) {
        final BaseActivity activity = Controller.getInstance().getRootActivity();
        boolean isUiThread = (Thread.currentThread() == Looper.getMainLooper().getThread());
        if (!isUiThread) {
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showReAuthorizeDialog(message, confirmText, authorityUid);
                    }
                });
            }
        } else if (activity != null && !activity.isStateLost()) {
            ReAuthorizeDialogFragment fragment = new ReAuthorizeDialogFragment();
            Bundle bundle = new Bundle();
            // Whatever reads these arguments must use the same three key strings.
            bundle.putString("MESSAGE_KEY", message);
            bundle.putString("CONFIRM_KEY", confirmText);
            bundle.putString("AUTHORITY_UID_KEY", authorityUid);

            fragment.setArguments(bundle);
            // getLogTag becomes the FragmentManager tag for this dialog instance, on the platform
            // fragment manager rather than a support one.
            fragment.show(activity.getFragmentManager(), fragment.getLogTag());
        }
    }
}
