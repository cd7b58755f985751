/*
 * Shows and edits the signed-in user's email, first name, last name and product-email
 * subscription, saves them through the profile model and closes itself through routes. runAction
 * decides on entry whether to show the form or to close and route to login. onViewCreated binds
 * the fields and the terms link, then refreshModel fills them through onModelUpdated, and status
 * changes for the same profile uid refresh them again. shouldBackout compares the fields with the
 * stored profile. The closed flag, set only by closeAction, turns that check off once the screen
 * is leaving.
 */
package com.veldevan.shop.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.CommunicationType;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.ProfileEmailSubscription;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.LoginStatus;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ProfileFragment extends BaseFragment implements DataObjectStatus.DataObjectStatusListener, IBackoutConfirmation {
    private View rootView;
    /**
     * Set in runAction from LoginStatus. While false, shouldBackout reports no edits and save
     * skips validation and update and only closes.
     */
    private boolean loggedIn;
    /**
     * Assigned in runAction. onModelUpdated, onStatusChanged, shouldBackout and save all
     * dereference it, so runAction must have run before any of them.
     */
    private ProfileInfo profileInfo;
    /**
     * Holds the result of the last validation in save, where its size both stops the save and
     * takes part in the final error count.
     */
    private List<ErrorState> errors = new ArrayList<>();
    private LuluEditText emailField;
    private LuluEditText firstNameField;
    private LuluEditText lastNameField;
    private Switch subscribeSwitch;
    private TextView termsText;

    private boolean closed = false;
    /**
     * Sets closed before dispatching the close, so shouldBackout returns false from then on and
     * the leaving screen asks for no further confirmation.
     */
    private final Runnable closeAction = new Runnable() {
        @Override
        public void run() {
            closed = true;
            Route closeRoute = new Route("/close", new CallingContext(ProfileFragment.this));
            RouterService.getInstance().dispatchRoute(closeRoute);
        }
    };

    @NonNull
    @Override
    public String getPageName() {
        return TAG;
    }

    @Override
    public void runAction(@NonNull Runnable postAction) {
        loggedIn = LoginStatus.isLoggedIn();
        // Reloads the profile on each run, so the fields compared and saved later belong to the
        // current login.
        profileInfo = new ProfileInfo(null).singleton();

        if (loggedIn) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            // Not logged in: this screen is closed first and the login route is dispatched after
            // it, in that order.
            Route closeRoute = new Route("/close", new CallingContext(this));
            Route loginRoute = new Route("/login", new CallingContext(this));
            RouterService.getInstance().dispatchRoute(closeRoute);
            RouterService.getInstance().dispatchRoute(loginRoute);
        }

        // Runs in both branches, so the caller continues whether the form was shown or replaced by
        // login.
        postAction.run();
    }

    @Override
    public boolean requiresLogin() {
        // With unsaved edits this shows a confirm dialog whose callback runs closeAction and
        // returns true. Without edits it shows nothing and returns false.
        if (shouldBackout()) {
            Runnable action = closeAction;
            AlertController.getInstance().showConfirmDialog(getActivity(), (DialogInterface dialog, int i) -> {
                action.run();
            });
            return true;
        }

        return false;
    }

    @Override
    protected void onModelUpdated(boolean animated) {
        // The fields belong to the fragment's view, so updates that arrive while it is detached
        // are dropped.
        if (getActivity() == null) {
            return;
        }
        emailField.setText(profileInfo.getEmail());
        firstNameField.setText(profileInfo.getFirstName());
        lastNameField.setText(profileInfo.getLastName());
        subscribeSwitch.setChecked(profileInfo.isProductEmailSubscribed());
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // Only ProfileInfo objects whose uid equals the shown profile's uid cause a refresh. Other
        // data objects and other profiles are ignored.
        if ((status.getDataObject() instanceof ProfileInfo)) {
            ProfileInfo profileInfo = (ProfileInfo) status.getDataObject();
            if (profileInfo.getUid().equals(this.profileInfo.getUid())) {
                refreshModel();
            }
        }
    }

    @Override
    public void onBackout(Runnable action) {
        // The given action runs only from the dialog's callback, never directly from this method.
        AlertController.getInstance().showConfirmDialog(getActivity(), (DialogInterface dialog, int i) -> {
            action.run();
        });
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_save, menu);

        // Hides the keyboard before saving. Returning true marks the click as handled.
        menu.findItem(R.id.menu_action_save).setOnMenuItemClickListener(item -> {
            // Hide keyboard
            ViewUtil.hideKeyboard(rootView);
            save();
            return true;
        });
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        showMessageResource(R.string.my_profile);
        // Both listeners are removed again in onStop, so status updates reach this fragment only
        // while it is started.
        LoginStatus.addListener(this);
        DataObjectStatus.addListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        LoginStatus.removeListener(this);
        DataObjectStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        rootView = view.findViewById(R.id.profile_fragment);
        emailField = view.findViewById(R.id.email);
        firstNameField = view.findViewById(R.id.first_name);
        lastNameField = view.findViewById(R.id.last_name);
        View changePasswordText = view.findViewById(R.id.change_password);
        subscribeSwitch = view.findViewById(R.id.email_subscription);
        termsText = view.findViewById(R.id.terms_text);

        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View v) {
                Route route = new Route("/change_password", new CallingContext(ProfileFragment.this));
                route.setModal(true);
                Controller.getInstance().handleRoute(route);
            }
        });

        String term = getString(R.string.cg_terms_of_use_upper);
        SpannableString spannable = new SpannableString(String.format(Locale.getDefault(), getString(R.string.profile_fragment_label_agree_terms_with_params), term));
        int start = spannable.toString().indexOf(term);
        int end = spannable.toString().length();
        spannable.setSpan(
                new ClickableSpan() {
                    @Override
                    public void onClick(@NonNull View widget) {
                        Route termsOfUseRoute = new Route("/terms_of_use", new CallingContext(ProfileFragment.this));
                        TextUtils2.handleAsModal(termsOfUseRoute, termsOfUseRoute);
                    }
                },
                start,
                end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsText.setText(spannable);
        termsText.setMovementMethod(LinkMovementMethod.getInstance());
        // Runs last so that onModelUpdated finds every field already bound.
        refreshModel();
    }

    @Override
    public boolean shouldBackout() {
        // Trimmed field text is compared with the stored values. A stored null never equals the
        // field text, so a null stored value counts as an edit.
        return !closed && loggedIn && (profileInfo.isProductEmailSubscribed() != subscribeSwitch.isChecked()
                || !emailField.getText().toString().trim().equals(profileInfo.getEmail())
                || !firstNameField.getText().toString().trim().equals(profileInfo.getFirstName())
                || !lastNameField.getText().toString().trim().equals(profileInfo.getLastName()));
    }

    /**
     * When logged in, this validates the names, pushes the edits and the subscription to the
     * model, and closes only if neither validation nor the profile reports errors. When logged
     * out, it just closes.
     */
    private void save() {
        if (loggedIn) {
            errors = Validation.validateNames(
                    firstNameField.getText().toString().trim(),
                    lastNameField.getText().toString().trim(),
                    "ui",
                    new CallingContext(this),
                    false);
            // Errors whose field is "first_name" or "last_name" are shown on that field. Errors
            // with another field or no field are not displayed, but they still block the save
            // below.
            for (final ErrorState error : errors) {
                if (error.getField() != null) {
                    switch (error.getField()) {
                        case "first_name":
                            firstNameField.setError(error.getMessage());
                            break;
                        case "last_name":
                            lastNameField.setError(error.getMessage());
                            break;
                    }
                }
            }

            // For example, a single first-name error leaves a size of 1, so the method returns
            // before anything is sent.
            if (errors.size() > 0) {
                return;
            }

            // Fields the form does not edit are passed back with their current profile values, and
            // only email and both names come from the trimmed field text.
            profileInfo.updateDetails(
                    profileInfo.getActivities(),
                    profileInfo.getRetentionPeriod(),
                    emailField.getText().toString().trim(),
                    firstNameField.getText().toString().trim(),
                    profileInfo.getGender(),
                    profileInfo.getIdvsLoyaltyType(),
                    lastNameField.getText().toString().trim(),
                    profileInfo.getPhone(),
                    profileInfo.getEmployeeType(),
                    profileInfo.isSweatCollectiveDiscountEnabled(),
                    false,
                    new CallingContext(this),
                    true);

            // The product subscription is fetched, or created if absent, and set to the switch
            // state regardless of whether it changed.
            ProfileEmailSubscription profileEmailSubscription = new ProfileEmailSubscription(profileInfo);
            profileEmailSubscription.getOrCreateSubscription(CommunicationType.Product)
                    .setSubscribed(subscribeSwitch.isChecked(), new CallingContext(this));
        }

        if (loggedIn) {
            // Adds the profile's own errors to the validation errors. For example, 0 validation
            // errors plus 1 profile error gives 1, and the screen stays open.
            int totalErrors = errors.size() + profileInfo.getErrors().size();
            if (totalErrors > 0) {
                return;
            }
        }

        // When logged in, this is reached only with no errors in either list.
        Route closeRoute = new Route("/close", new CallingContext(this));
        Controller.getInstance().handleRoute(closeRoute);
    }

    private static final String TAG = ProfileFragment.class.getSimpleName();
}
