/*
 * Collects an email address and asks an authority to send a password reset for it. onViewCreated
 * wires the views and fills the field from saved state or, failing that, from the fragment
 * arguments. Both sources use the same "forgot-pwd" key that onSaveInstanceState writes. Between
 * onStart and onStop the fragment listens to NetworkStatus, and setSubmitEnabled keeps the submit
 * button and the no-network banner in step with connectivity. A valid submit hides the keyboard,
 * shows a progress dialog and calls requestPasswordReset. Its callback dismisses the dialog and
 * shows either a confirmation that dispatches "/close" or an error alert.
 */
package com.veldevan.shop.ui.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.Network;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ViewUtil;

public class ForgotPasswordFragment extends BaseFragment implements NetworkStatus.Listener {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();

    private LuluEditText emailField;
    private View submitButton;
    /**
     * Handles the submit tap. An empty field gets the missing-email error at once; otherwise
     * validateEmail must pass before submitRequest runs with the field text as typed.
     */
    private final View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            final String email = emailField.getText().toString();
            if (TextUtils.isEmpty(email)) {
                emailField.setError(getString(R.string.error_missing_email));
            } else if (validateEmail()) {
                submitRequest(email);
            }
        }
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_forgot_password, container, false);
    }

    @Override
    public void onPause() {
        // Dismissing here means no progress dialog stays up once the fragment is paused.
        dismissProgressDialog();
        // hide the keyboard
        ViewUtil.hideKeyboard(emailField);
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        // Writes the current field text under "forgot-pwd", the key onViewCreated reads back when
        // the fragment is recreated.
        super.onSaveInstanceState(bundle);
        // store the display contents
        bundle.putString("forgot-pwd", this.emailField.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.msg_forgot_password);
        NetworkStatus.addListener(this);
        // Sets the button from the current availability straight away, so it is correct before any
        // status change is reported to the listener.
        setSubmitEnabled(NetworkStatus.isNetworkAvailable());
    }

    @Override
    public void onStop() {
        super.onStop();
        // Pairs with addListener in onStart, so a stopped fragment gets no status changes.
        NetworkStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        this.banner = view.findViewById(R.id.banner);
        this.emailField = view.findViewById(R.id.email);
        this.submitButton = view.findViewById(R.id.submit);

        this.submitButton.setOnClickListener(this.submitClickListener);

        // Saved state takes precedence over the arguments, so after recreation the user's typed
        // text wins over the email that was passed in. A missing key yields "", which leaves the
        // field empty.
        if (savedInstanceState != null) {
            final String emailValue = savedInstanceState.getString("forgot-pwd", "");
            this.emailField.setText(emailValue);
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                final String email = args.getString("forgot-pwd", "");
                this.emailField.setText(email);
            }
        }
    }

    @Override
    public void onNetworkStatusChanged(@NonNull final NetworkStatus networkStatus) {
        // tell the user if they don't have a network connection
        setSubmitEnabled(networkStatus.isConnected());
    }

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }

    /**
     * Guards against calls before onViewCreated has assigned the button, since network changes can
     * arrive at any time. Otherwise it shows or hides the no-network banner together with the
     * button state.
     */
    private void setSubmitEnabled(final boolean enabled) {

        if (this.submitButton == null) {
            return;
        }

        if (enabled) {
            // clear the error message
            hideBanner();
        } else {
            // there is no network connection
            showBannerResource(Banner.Style.ERROR, R.string.msg_no_network);
        }

        this.submitButton.setEnabled(enabled);
    }

    /**
     * Checks emptiness first, then Validation.isValidEmail. On either failure it focuses the
     * field, sets the matching error and returns false, so no request is sent.
     */
    private boolean validateEmail() {

        if (TextUtils.isEmpty(this.emailField.getText())) {
            this.emailField.requestFocus();
            this.emailField.setError(getString(R.string.error_missing_email));
            return false;
        } else if (!Validation.isValidEmail(this.emailField.getText().toString())) {
            this.emailField.requestFocus();
            this.emailField.setError(getString(R.string.error_invalid_email));
            return false;
        } else {
            // it's alright
            return true;
        }
    }

    private void submitRequest(final String email) {

        // hide the keyboard
        ViewUtil.hideKeyboard(this.emailField);

        // choose the authority to perform this action
        Authority authority = null;
        // The route's authority name is looked up in Network. If the route is null, names no
        // authority, or the lookup finds nothing, a new ATGAuthority is used instead.
        final Route route = getRoute();
        final String authorityName = route == null ? null : route.getAuthorityName();
        if (authorityName != null) {
            authority = Network.getInstance().findAuthority(authorityName);
        }
        if (authority == null) {
            authority = new ATGAuthority();
        }

        // show the progress dialog
        showProgressDialog(R.string.msg_progress_password_reset, true);

        // build the calling context
        final CallingContext context = new CallingContext(this);

        // The callback may arrive after the fragment has left its activity, hence the
        // host-activity and isAdded check before it touches dialogs or strings.
        authority.requestPasswordReset(email, context, new AuthAction.Callback() {
            @Override
            public void onConcluded(@NonNull final AuthAction action, final boolean success, @Nullable final AppError appError) {

                // only show an alert while the fragment is attached to an Activity
                final Activity activity = getHostActivity();
                if (activity == null || !isAdded()) {
                    return;
                }

                dismissProgressDialog();

                if (success) {
                    // the request was successfully made
                    AlertController.getInstance().showOkDialog(activity, getString(R.string.warning_password_reset_sent),
                                                               getString(R.string.msg_password_reset_sent),
                                                               new DialogInterface.OnClickListener() {
                                                                   @Override
                                                                   public void onClick(final DialogInterface dialog, final int which) {
                                                                       // OK on the confirmation dispatches "/close" with
                                                                       // the same calling context that was built for the
                                                                       // request.
                                                                       RouterService.getInstance().dispatchRoute(new Route("/close", context));
                                                                   }
                                                               }, true, null);
                } else {

                    // show an alert dialog about the reason of failure
                    String message = appError != null ? appError.getLocalizedMessage() : null;
                    // Falls back to the generic failure text when appError is null or its
                    // localized message is empty.
                    if (TextUtils.isEmpty(message)) {
                        message = getString(R.string.msg_password_recovery_failed);
                    }

                    AlertController.getInstance().showAlert(activity, message, getString(R.string.label_something_is_wrong));
                }
            }
        });
    }
}
