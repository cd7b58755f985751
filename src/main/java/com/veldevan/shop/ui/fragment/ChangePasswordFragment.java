/*
 * Collects the current, new and confirmation passwords, checks them locally and submits them
 * through ChangePasswordAction. Losing focus on a field runs a partial check, typing in the new
 * field refreshes four rule hints, and the submit button runs the full check before sending the
 * action behind a progress dialog. Success dispatches a /close route. While started, network
 * status enables or disables the submit button and toggles a no-internet banner, and leaving with
 * text in any field asks for confirmation first.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.network.atgapi.action.ChangePasswordAction;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ViewUtil;

public class ChangePasswordFragment extends BaseFragment
        implements IBackoutConfirmation, NetworkStatus.Listener {

    private final static String TAG5 = ChangePasswordFragment.class.getSimpleName();

    private LuluEditText currentPasswordField;
    private LuluEditText newPasswordField;
    private LuluEditText confirmPasswordField;
    private TextView ruleView1;
    private TextView ruleView2;
    private TextView ruleView3;
    private TextView ruleView4;
    private Button submitButton;

    /**
     * When unsaved text is present this shows a confirm dialog whose confirmation runs
     * closeAction, and returns true; otherwise it returns false with no dialog.
     */
    @Override
    public boolean requiresLogin() {
        if(shouldBackout()) {
            AlertController.getInstance().showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    closeAction.run();
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Set just before closing so that shouldBackout stops asking for confirmation on the way out.
     */
    private boolean closing = false;

    @Override
    public void onBackout(Runnable closure) {
        // The caller's closure runs only when the user confirms in the dialog.
        AlertController.getInstance().showConfirmDialog(getActivity(), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                closure.run();
            }
        });
    }

    private Runnable closeAction = new Runnable() {
        public void run() {
            // The flag must be set before dispatching the close route, or the route could again
            // see unsaved text and prompt a second time.
            ChangePasswordFragment.this.closing = true;
            Route route = new Route("/close", new CallingContext(ChangePasswordFragment.this));
            RouterService.getInstance().dispatchRoute(route);
        }
    };

    private final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // validate form
            if(!validateForm(ChangePasswordFragment.this, false)) {
                // Failed checks leave their errors on the fields and send nothing.
                return;
            }

            // close keyboard
            ViewUtil.hideKeyboard(currentPasswordField);

            // display progress dialog
            showProgressDialog(R.string.progress_message_verify_password, true);

            // perform the action
            ChangePasswordAction action = new ChangePasswordAction(
                    currentPasswordField.getText().toString(), newPasswordField.getText().toString(), new CallingContext(ChangePasswordFragment.this),
                    new AuthAction.Callback() {
                        @Override
                        public void onConcluded(@NonNull AuthAction authAction, boolean success, @Nullable AppError error) {
                            // The result may arrive after the fragment has left its activity, in
                            // which case no dialog or alert is touched.
                            final Activity activity = getHostActivity();
                            // the fragment may no longer be attached
                            if(activity == null) {
                                return;
                            }

                            dismissProgressDialog();

                            if(!success) {
                                // action failed, report the error
                                if(error != null && error.getCode() == 0 && !NetworkStatus.isNetworkAvailable()) {
                                    AlertController.getInstance().showAlert(activity, getString(R.string.message_no_internet), getString(R.string.default_action_close));
                                } else {
                                    String s = getString(R.string.error_message_change_password);
                                    String errorMessage = error != null ? error.getLocalizedMessage() : null;
                                    if(errorMessage == null) {
                                        errorMessage = s;
                                    }
                                    // Falls back to the generic change-password message when the
                                    // error has no message or an empty one.
                                    AlertController.getInstance().showAlert(activity, !TextUtils.isEmpty(errorMessage) ? errorMessage : s, getString(R.string.default_action_close));
                                }

                                return;
                            }

                            // action succeeded, return to previous page
                            Route route = new Route("/close", new CallingContext(ChangePasswordFragment.this));
                            // Closing on success does not set closing, unlike closeAction.
                            RouterService.getInstance().dispatchRoute(route);
                        }
                    }
            );

            // The action is queued here; its outcome comes back only through the callback above.
            action.requeue();
        }
    };

    /**
     * With onlyValidPresent true, as on focus loss, only the rules comparing non-empty fields run:
     * mismatch, same as current, and strength. Empty-field errors and focus moves are skipped.
     * Later failures overwrite view, so focus goes to the last failing check in this order.
     * Example: with all three fields empty, each field gets a required error and focus lands on
     * the current password field.
     */
    static boolean validateForm(ChangePasswordFragment fragment, boolean onlyValidPresent) {
        CharSequence currentPasswordText = fragment.currentPasswordField.getText();
        CharSequence newPasswordText = fragment.newPasswordField.getText();
        CharSequence confirmPasswordText = fragment.confirmPasswordField.getText();

        View view = null;
        boolean result = true;
        
        if(!onlyValidPresent && TextUtils.isEmpty(confirmPasswordText)) {
            fragment.confirmPasswordField.setError(fragment.getString(R.string.error_message_required));
            view = fragment.confirmPasswordField;
            result = false;
        }
        
        // The mismatch check runs only when both fields hold text, so a blank confirmation is left
        // to the required check above.
        if(!TextUtils.isEmpty(newPasswordText) && !TextUtils.isEmpty(confirmPasswordText) && !newPasswordText.toString().equals(confirmPasswordText.toString())) {
            fragment.confirmPasswordField.setError(fragment.getString(R.string.error_message_sign_up_passwords_missmatch));
            view = fragment.confirmPasswordField;
            result = false;
        }
        
        // Reusing the current password as the new one fails, and the error is shown on the current
        // password field.
        if(!TextUtils.isEmpty(newPasswordText) && !TextUtils.isEmpty(currentPasswordText) && newPasswordText.toString().equals(currentPasswordText.toString())) {
            fragment.currentPasswordField.setError(fragment.getString(R.string.error_message_same_password));
            view = fragment.currentPasswordField;
            result = false;
        }
        // The hints are forced to show for the empty value, so the user sees every rule at once.
        if(!onlyValidPresent && TextUtils.isEmpty(newPasswordText)) {
            Validation.updatePasswordHints(fragment.newPasswordField.getText(), fragment.ruleView1, fragment.ruleView2, fragment.ruleView3, fragment.ruleView4, true);
            fragment.newPasswordField.setError(fragment.getString(R.string.error_message_required));
            view = fragment.newPasswordField;
            result = false;
        }
        // Runs in both modes, so leaving a weak new password field flags it at once.
        if(!TextUtils.isEmpty(newPasswordText) && !Validation.isStrongPassword(newPasswordText)) {
            fragment.newPasswordField.setError(fragment.getString(R.string.error_message_invalid_password));
            Validation.updatePasswordHints(fragment.newPasswordField.getText(), fragment.ruleView1, fragment.ruleView2, fragment.ruleView3, fragment.ruleView4, true);
            view = fragment.newPasswordField;
            result = false;
        }
        if(!onlyValidPresent && TextUtils.isEmpty(currentPasswordText)) {
            fragment.currentPasswordField.setError(fragment.getString(R.string.error_message_required));
            view = fragment.currentPasswordField;
            result = false;
        }
        // Focus is moved only on a full submit check, so partial checks never pull focus away from
        // the field the user moved to.
        if(!onlyValidPresent && view != null) {
            view.requestFocus();
        }
        return result;
    }

    private final TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Update strength hints
            Validation.updatePasswordHints(newPasswordField.getText(), ruleView1, ruleView2, ruleView3, ruleView4, false);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    private final View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // Checking only on focus loss avoids flagging a field while it is still being typed.
            if(!hasFocus) {
                validateForm(ChangePasswordFragment.this, true);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // banner is a field of the base class; it is assigned here so that showBannerResource and
        // hideBanner have a view to act on.
        banner = (Banner) view.findViewById(R.id.banner);
        currentPasswordField = (LuluEditText) view.findViewById(R.id.current_password_edit_text);
        currentPasswordField.setOnFocusChangeListener(focusListener);
        newPasswordField = (LuluEditText) view.findViewById(R.id.password_edit_text);
        newPasswordField.setOnFocusChangeListener(focusListener);
        newPasswordField.addTextWatcher(passwordWatcher);
        confirmPasswordField = (LuluEditText) view.findViewById(R.id.retype_password_edit_text);
        confirmPasswordField.setOnFocusChangeListener(focusListener);
        ruleView1 = (TextView) view.findViewById(R.id.rule1);
        ruleView2 = (TextView) view.findViewById(R.id.rule2);
        ruleView3 = (TextView) view.findViewById(R.id.rule3);
        ruleView4 = (TextView) view.findViewById(R.id.rule4);
        submitButton = (Button) view.findViewById(R.id.submit_button);
        submitButton.setOnClickListener(submitClickListener);
        // The keyboard opens with the current password field, the first field to fill.
        ViewUtil.showKeyboard(currentPasswordField);
    }

    @Override
    public boolean shouldBackout() {
        // Confirmation is needed only while not closing and while at least one of the three fields
        // holds text.
        return (!this.closing &&
                (!TextUtils.isEmpty((this.currentPasswordField.getText()
                        ))
                        || !TextUtils.isEmpty((this.newPasswordField.getText()
                        ))
                        || !TextUtils.isEmpty((this.confirmPasswordField.getText()
                        ))) );
    }

    @Override
    public void onStart() {
        super.onStart();
        this.showMessageResource(R.string.message_change_password);
        NetworkStatus.addListener(this);

        // Sets the button and banner from the current network state, since a listener only reports
        // later changes.
        this.setSubmitEnabled(NetworkStatus.isNetworkAvailable());
    }

    @Override
    public void onPause() {
        // Hiding the keyboard and dropping the progress dialog here keeps either from outliving
        // the visible screen.
        ViewUtil.hideKeyboard(this.currentPasswordField);
        this.dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onNetworkStatusChanged(@NonNull NetworkStatus status) {
        this.setSubmitEnabled(status.isConnected());
    }

    private void setSubmitEnabled(boolean enabled) {
        // Status can arrive before onViewCreated has found the button, in which case nothing
        // changes.
        if(this.submitButton == null) {
            return;
        }

        if(enabled) {
            this.hideBanner();
        } else {
            this.showBannerResource(Banner.Style.ERROR, R.string.message_no_internet);
        }

        this.submitButton.setEnabled(enabled);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Paired with the registration in onStart, so network callbacks stop while the fragment is
        // not started.
        NetworkStatus.removeListener(this);
    }

    @Override
    public @NonNull String getPageName() {
        return TAG5;
    }
}
