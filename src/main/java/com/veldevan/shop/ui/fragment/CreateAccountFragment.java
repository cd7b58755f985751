/*
 * Runs a registration form. onViewCreated binds five text fields, a marketing checkbox, a terms
 * checkbox and the submit button, and chooses the legal, privacy, do-not-sell and loyalty copy
 * from Config flags. Leaving a field or toggling a checkbox runs validateForm silently. Submit
 * runs it non-silently and, if it passes, submitAccount sends a CreateAccountAction whose callback
 * closes the screen or shows an alert. onStart registers for network changes and onStop
 * unregisters, and those changes enable or disable submit and the error banner. shouldBackout
 * flags a dirty form, and requiresLogin and the sign-in button then ask for confirmation before
 * leaving. validateForm and shouldBackout dereference the bound views, so they must run only after
 * onViewCreated.
 */
package com.veldevan.shop.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.ICreateAccount;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.NetworkStatus;
import com.veldevan.shop.network.atgapi.action.CreateAccountAction;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.ui.view.Banner;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.ui.view.PrivacyPolicyView;
import com.veldevan.shop.ui.view.tile.TitleSubtitleModelHolder;
import com.veldevan.shop.ui.view.tile.TitleSubtitleViewHolder;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.ImageViewUtilKt;
import com.veldevan.shop.util.ViewUtil;

import java.util.Date;
import java.util.HashMap;

/**
 * Presents a registration form to the user.
 */
public class CreateAccountFragment extends BaseFragment implements ICreateAccount, IBackoutConfirmation, NetworkStatus.Listener
{
    private static final String TAG = CreateAccountFragment.class.getSimpleName();
    /**
     * Set only by closeRunnable. Once it is true, shouldBackout returns false and no further
     * confirmation is asked.
     */
    private boolean accountCreated = false;
    private @Nullable LuluEditText firstNameField;
    private @Nullable LuluEditText lastNameField;
    private @Nullable LuluEditText emailField;
    private @Nullable LuluEditText passwordField;
    private @Nullable LuluEditText verifyPasswordField;

    private @Nullable CheckBox termsCheckBox; // Required only while the membership legal copy update is disabled.
    private @Nullable View legalCopyView;
    private @Nullable CheckBox marketingCheckBox;
    private @Nullable View submitButton;
    /**
     * The field that validateForm focuses after a non-silent check. setFieldError stores each
     * field that has an error here, validateForm resets it to null, and focusChangeListener
     * validates only while it is null.
     */
    private @Nullable View focusTarget;

    private final View.OnClickListener submitClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(@NonNull View view)
        {
            // Hides the keyboard via the email field, then validates non-silently so the terms
            // error and the focus jump can appear. Only a form with no violations is submitted.
            ViewUtil.hideKeyboard(emailField);

            if (CreateAccountFragment.validateForm(CreateAccountFragment.this, false))
            {
                submitAccount(CreateAccountFragment.this);
            }
        }
    };

    private final TextWatcher passwordWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(@NonNull CharSequence s, int start, int before, int count)
        {
            // Recomputes the password requirements message from the whole current text on every
            // keystroke and shows it as the field's error.
            passwordField.setError(Validation.getPasswordRequirementsMessage(passwordField.getTextValue().toString()));
        }

        @Override
        public void afterTextChanged(@NonNull Editable s)
        {
            //nothing
        }

        @Override
        public void beforeTextChanged(@NonNull CharSequence s, int start, int count, int after)
        {
            //nothing

        }
    };


    /**
     * Returns true when there are no violations. Silent mode, used on focus loss and checkbox
     * changes, skips the terms checkbox error and the focus jump and is passed on to Validation.
     * Field errors are applied in both modes.
     */
    static boolean validateForm(CreateAccountFragment fragment, boolean silent)
    {
        boolean violations = false;

        // While the membership legal copy update is disabled,
        // display an error for the mandatory terms of service checkbox as well.
        fragment.legalCopyView.setVisibility(Config.getInstance().isCreateAccountMembershipLegalCopyUpdateEnabled() ? View.GONE : View.INVISIBLE);

        if (!silent && !fragment.termsCheckBox.isChecked() && !Config.getInstance().isCreateAccountMembershipLegalCopyUpdateEnabled())
        {
            violations = true;
            fragment.legalCopyView.setVisibility(View.VISIBLE);
        }

        // Only the email is trimmed; names and passwords are validated as typed. Any entry in the
        // returned map counts as a violation.
        HashMap<String, ErrorState> errors = (HashMap<String, ErrorState>) Validation.validateAccountFields(fragment.emailField.getTextValue().toString().trim(),
                (fragment.firstNameField.getTextValue().toString()), (fragment.lastNameField.getTextValue().toString()),
                (fragment.passwordField.getTextValue().toString()), (fragment.verifyPasswordField.getTextValue().toString()),
                new CallingContext(fragment), silent);

        if (errors.size() > 0)
        {
            violations = true;
        }

        // The calls run from the last field up to email, and each error overwrites focusTarget, so
        // the field called last wins. For example, with errors on password and email, email gets
        // focus.
        fragment.setFieldError(fragment.verifyPasswordField, errors.get("verify_password"));
        fragment.setFieldError(fragment.passwordField, errors.get("password"));
        fragment.setFieldError(fragment.lastNameField, errors.get("last_name"));
        fragment.setFieldError(fragment.firstNameField, errors.get("first_name"));
        fragment.setFieldError(fragment.emailField, errors.get("email"));

        // requestFocus runs while focusTarget is still non-null, so the focus change it causes
        // does not start another validation in focusChangeListener. The reset afterwards re-arms
        // that listener.
        if (!silent && fragment.focusTarget != null)
        {
            fragment.focusTarget.requestFocus();
        }

        fragment.focusTarget = null;

        return !violations;
    }

    /**
     * Shows a progress dialog, then builds a CreateAccountAction from the trimmed email, the
     * password, both names and the marketing opt-in. The callback handles the outcome.
     */
    static void submitAccount(final CreateAccountFragment fragment)
    {
        fragment.showProgressDialog(2131886672, true);

        CreateAccountAction createAction = new CreateAccountAction(fragment.emailField.getTextValue().toString().trim(), fragment.passwordField.getTextValue().toString(),
                fragment.firstNameField.getTextValue().toString(), fragment.lastNameField.getTextValue().toString(), fragment.marketingCheckBox.isChecked(), new CallingContext(fragment), new AuthAction.Callback()
        {
            @Override
            public void onConcluded(@NonNull AuthAction action, boolean success, @Nullable AppError error)
            {
                // If the fragment was detached in the meantime nothing runs, including the
                // analytics event and the dialog dismissal.
                if (!fragment.isAdded())
                {
                    return;
                }

                Route analyticsEventRoute = new Route("/create_account_attempt", new CallingContext(fragment));

                // Each concluded attempt is tracked, whether or not it succeeded.
                AnalyticsService.getInstance().trackRoute(analyticsEventRoute, true);

                fragment.dismissProgressDialog();

                if (success)
                {
                    // pop Create Account off the stack
                    Route closeRoute = new Route("/close", new CallingContext(fragment));
                    Controller.getInstance().handleRoute(closeRoute);
                    // After the close route is handled, the terms acceptance date is recorded as
                    // the current time.
                    new ProfileInfo(null).singleton().updateAcceptedTermsOfUseDate(new Date(), new CallingContext(fragment));
                }
                else
                {
                    // A code-0 error while the network is unavailable gets the no-network message.
                    // Every other failure shows the error's localized message, or the generic
                    // string resource when that message or the error itself is null.
                    if (error != null && error.getCode() == 0 && !NetworkStatus.isNetworkAvailable())
                    {
                        // "No network connection" error. we shouldn't get here. submit button should
                        // be disabled in this scenario.
                        String errorMessage = fragment.getString(2131886669);
                        AlertController.getInstance().showAlert(fragment.getActivity(), errorMessage, null);

                    }
                    else
                    {
                        // server error
                        String errorMessage = fragment.getString(2131886830);
                        String localizedMessage = error != null ? error.getLocalizedMessage() : null;
                        errorMessage = localizedMessage != null ? localizedMessage : errorMessage;

                        AlertController.getInstance().showAlert(fragment.getActivity(), errorMessage, null);
                    }
                }
            }
        });

        // Hands the action off; results come back only through onConcluded above.
        createAction.requeue();
    }

    @Override
    public boolean requiresLogin()
    {
        // With any entered data, a confirmation dialog is shown whose listener runs closeRunnable,
        // and true is returned. A blank form returns false and shows nothing.
        if (this.shouldBackout())
        {
            onBackout(this.closeRunnable);
            return true;
        }

        return false;
    }

    @Override
    public void onBackout(Runnable d)
    {
        // The listener ignores which and runs the continuation whenever AlertController invokes
        // it.
        DialogInterface.OnClickListener handleClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                d.run();
            }
        };

        AlertController.getInstance().showConfirmDialog(this.getActivity(), handleClick);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(2131558488, container, false);
    }

    @Override
    public void onPause()
    {
        // Clears the keyboard and any progress dialog before the superclass pause.
        ViewUtil.hideKeyboard(this.emailField);
        dismissProgressDialog();
        super.onPause();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The header message resource depends on the loyalty flag.
        if (Config.getInstance().isLoyaltyProgramEnabled())
        {
            this.showMessageResource(2131887186);
        }
        else
        {
            this.showMessageResource(2131886661);
        }
        // Registration is paired with removal in onStop. Submit is synced to the current status
        // because changes that happen while stopped are not delivered.
        NetworkStatus.addListener(this);
        this.setSubmitEnabled(NetworkStatus.isNetworkAvailable());
    }

    @Override
    public void onStop()
    {
        super.onStop();
        NetworkStatus.removeListener(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view,savedInstanceState);

        banner = view.findViewById(R.id.banner_view);

        Route route = getRoute();
        // The title/subtitle header is inflated only when the route provides a title or a
        // subtitle; otherwise the stub stays uninflated.
        if (route != null && (route.getTitle()!= null || route.getSubtitle() != null))
        {
            ViewStub stubTitleSubtitle = view.findViewById(R.id.create_account_title_subtitle);
            if (stubTitleSubtitle != null)
            {
                View v = stubTitleSubtitle.inflate();
                TitleSubtitleViewHolder titleSubtitleViewHolder = new TitleSubtitleViewHolder(v);
                titleSubtitleViewHolder.bindModel(new TitleSubtitleModelHolder(0, route.getTitle(), route.getSubtitle(), 0));
            }
        }

        // All five text fields share focusChangeListener, so leaving any of them triggers a silent
        // validation of the whole form.
        this.firstNameField = view.findViewById(R.id.create_account_txt_first_name);
        this.firstNameField.setOnFocusChangeListener(this.focusChangeListener);

        this.lastNameField = view.findViewById(R.id.create_account_txt_last_name);
        this.lastNameField.setOnFocusChangeListener(this.focusChangeListener);

        this.emailField = view.findViewById(R.id.create_account_txt_email);
        this.emailField.setOnFocusChangeListener(this.focusChangeListener);

        this.passwordField = view.findViewById(R.id.create_account_txt_password);
        this.passwordField.setOnFocusChangeListener(this.focusChangeListener);
        // Only the password field gets the live requirements watcher.
        this.passwordField.addTextWatcher(passwordWatcher);

        this.verifyPasswordField = view.findViewById(R.id.create_account_txt_verify_password);
        this.verifyPasswordField.setOnFocusChangeListener(this.focusChangeListener);

        this.marketingCheckBox = view.findViewById(R.id.cb_marketing_box);
        // Toggling the marketing opt-in revalidates silently. validateForm never checks this box.
        this.marketingCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                CreateAccountFragment.validateForm(CreateAccountFragment.this, true);
            }
        });

        this.submitButton = view.findViewById(R.id.create_account_btn_submit);
        this.submitButton.setOnClickListener(this.submitClickListener);

        // Set up the sign in button
        Button signInButton = view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Close create account screen; if dirty, ask the user if they are sure they want to leave
                if (shouldBackout())
                {
                    // The continuation runs only from the confirmation dialog; a blank form closes
                    // and opens login immediately.
                    Runnable continuation = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            CreateAccountFragment.closeAndOpenLogin(CreateAccountFragment.this);
                        }
                    };

                    onBackout(continuation);
                }
                else
                {
                    CreateAccountFragment.closeAndOpenLogin(CreateAccountFragment.this);
                }
            }
        });

        LinearLayout marketingCopyView = view.findViewById(R.id.create_account_marketing_copy);
        this.legalCopyView = view.findViewById(R.id.legal_copy_container_view);
        this.termsCheckBox = view.findViewById(R.id.cb_legal_box);
        TextView membershipCopyText = view.findViewById(R.id.membership_copy_text);

        // With the legal copy update on, the terms checkbox container and marketing copy are
        // hidden, and membership copy with three clickable phrases is shown instead. validateForm
        // then never requires the terms checkbox.
        if (Config.getInstance().isCreateAccountMembershipLegalCopyUpdateEnabled())
        {
            marketingCopyView.setVisibility(View.GONE);
            this.legalCopyView.setVisibility(View.GONE);
            membershipCopyText.setVisibility(View.VISIBLE);

            final String termsOfUse = this.getString(2131886666);
            final String generalPrivacyPolicy = this.getString(2131886665);
            final String financialPrivacyPolicy = this.getString(2131886664);

            // Keys are the displayed phrases and values are the routes opened on tap. If two
            // phrases were equal strings, the later put would replace the earlier one.
            HashMap<String, String> spans = new HashMap<>();
            spans.put(termsOfUse, "/terms_of_use");
            spans.put(generalPrivacyPolicy, "/privacy_policy");
            spans.put(financialPrivacyPolicy, "/privacy_policy_financial");
            ImageViewUtilKt.setupClickSpanTexts(membershipCopyText, this, spans);

            // The label changes only when the submit view is a Button. The loyalty block below may
            // replace it again.
            if(this.submitButton instanceof Button)
            {
                ((Button)this.submitButton).setText(2131887189);

                ((Button)this.submitButton).setContentDescription(getString(2131887189));
            }
        }
        else
        {
            membershipCopyText.setVisibility(View.GONE);

            // The silent validation that follows resets the terms error to INVISIBLE whether the
            // box is checked or not, so only a submit attempt shows it again.
            this.termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (isChecked)
                    {
                        CreateAccountFragment.this.legalCopyView.setVisibility(View.GONE);
                    }

                    CreateAccountFragment.validateForm(CreateAccountFragment.this, true);
                }
            });

            TextView legalCopyText = view.findViewById(R.id.create_account_legal_copy);

            ViewUtil.setClickableText(this.getActivity(), legalCopyText, this.getString(2131887088), this.getString(2131887913),
                    2131952043, new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    final Route route = new Route("/terms_of_use", new CallingContext(CreateAccountFragment.this));
                    TextUtils2.handleAsModal(route, route);
                }
            });
        }

        // The privacy prompt and its link are made visible only when Config requires a privacy
        // policy; otherwise their layout visibility is left unchanged.
        if (Config.getInstance().isPrivacyPolicyRequired())
        {
            TextView privacyPrompt = view.findViewById(R.id.create_account_legal_copy_2);
            TextView legalCopyText2 = view.findViewById(R.id.create_account_legal_copy_3);

            privacyPrompt.setVisibility(View.VISIBLE);
            legalCopyText2.setVisibility(View.VISIBLE);
            privacyPrompt.setText(Config.getInstance().getPrivacyPolicyUseDescription());

            ViewUtil.setClickableText(this.getActivity(), legalCopyText2, this.getString(2131887616), this.getString(2131887613),
                    2131952043, new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    Route route = new Route("/privacy_policy", new CallingContext(CreateAccountFragment.this));
                    TextUtils2.handleAsModal(route, route);
                }
            });
        }

        // "Do not sell my personal information" link
        final View onlinePrivacyProtectionSection = view.findViewById(R.id.online_privacy_protection_act_section);
        if (PrivacyPolicyView.Companion.isDoNotSellEnabled())
        {
            onlinePrivacyProtectionSection.setVisibility(View.VISIBLE);

            final TextView onlinePrivacyProtectionDescription = view.findViewById(R.id.online_privacy_protection_act_section_description);
            // The description's existing text is passed to setClickableText as both text
            // arguments.
            final String linkText = onlinePrivacyProtectionDescription.getText().toString();

            ViewUtil.setClickableText(getActivity(), onlinePrivacyProtectionDescription, linkText, linkText, 2131952043, new ClickableSpan()
            {
                @Override
                public void onClick(@NonNull View widget)
                {
                    Route route = new Route("/legal_do_not_sell_personal_info_policy", new CallingContext(CreateAccountFragment.this));

                    TextUtils2.handleAsModal(route, route);
                }
            });
        }
        else
        {
            onlinePrivacyProtectionSection.setVisibility(View.GONE);
        }

        // Loyalty mode relabels the join text, the description and the submit button, and sets
        // each content description to the displayed text.
        if (Config.getInstance().isLoyaltyProgramEnabled())
        {
            TextView joinButton = view.findViewById(R.id.joinLuLoyalty);
            joinButton.setText(2131887191);
            joinButton.setContentDescription(joinButton.getText());

            TextView description = view.findViewById(R.id.titleSubDescription);
            description.setText(2131887185);
            description.setContentDescription(description.getText());

            // Align everything to the top
            LinearLayout container = view.findViewById(R.id.opt_in_container);
            container.setGravity(Gravity.TOP);

            // Adjust the margins of the opt in checkbox
            if (marketingCheckBox.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams cbMarginLayoutParams = (ViewGroup.MarginLayoutParams) marketingCheckBox.getLayoutParams();
                cbMarginLayoutParams.setMargins(0,
                        (int) getResources().getDimension(2131165329),
                        0,
                        0);
                cbMarginLayoutParams.setMarginEnd((int) getResources().getDimension(2131165328));
            }

            // This block runs after the legal copy block, so when both flags are on this label
            // replaces the membership one.
            if(this.submitButton instanceof Button)
            {
                ((Button)this.submitButton).setText(2131887188);
                ((Button)this.submitButton).setContentDescription(getString(2131887188));
            }
        }
    }

    @Override
    public void onNetworkStatusChanged(@NonNull NetworkStatus status)
    {
        // Network changes take the same path as onStart.
        setSubmitEnabled(status.isConnected());
    }

    private void setSubmitEnabled(boolean value)
    {
        // Returns before touching the banner when the submit button has not been bound yet.
        if(this.submitButton == null) return;

        // Online hides the banner; offline shows an error banner, and submit follows the same
        // value.
        if (value)
        {
            this.hideBanner();
        }
        else
        {
            this.showBannerResource(Banner.Style.ERROR, 2131886669);
        }

        this.submitButton.setEnabled(value);
    }

    /**
     * A null error clears the field's message and leaves focusTarget unchanged. A real error sets
     * the message and makes this field the focus target.
     */
    private void setFieldError(@NonNull LuluEditText field, @Nullable ErrorState error)
    {
        if (error == null)
        {
            field.setError(null);
            return;
        }

        field.setError(error.getMessage());
        focusTarget = field;
    }

    @Override
    public boolean shouldBackout()
    {
        if (this.accountCreated)
        {
            return false;
        }
        else
        {
            // The form counts as dirty when any field has non-whitespace text, the passwords
            // included, or when either checkbox is checked. For example, a password of three
            // spaces alone does not prompt, but a checked marketing box does.
            return !this.firstNameField.getTextValue().toString().trim().isEmpty() ||
                    !this.lastNameField.getTextValue().toString().trim().isEmpty() ||
                    !this.emailField.getTextValue().toString().trim().isEmpty() ||
                    !this.passwordField.getTextValue().toString().trim().isEmpty() ||
                    !this.verifyPasswordField.getTextValue().toString().trim().isEmpty() ||
                    this.marketingCheckBox.isChecked() ||
                    this.termsCheckBox.isChecked();
        }
    }

    /**
     * Closes this screen first, then opens login as a modal route.
     */
    static void closeAndOpenLogin(final CreateAccountFragment fragment)
    {
        // The create account modal screen is dismissed, it should be removed and login should be shown
        Route closeRoute = new Route("/close", new CallingContext(fragment));
        Controller.getInstance().handleRoute(closeRoute);

        Route loginRoute = new Route("/login", new CallingContext(fragment));
        TextUtils2.handleAsModal(loginRoute, loginRoute);
    }

    @Override
    public @NonNull String getPageName() { return CreateAccountFragment.TAG; }

    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener()
    {
        // The focusTarget check skips the focus change caused by validateForm's own requestFocus,
        // so validation is not nested.
        @Override
        public void onFocusChange(View v, boolean hasFocus)
        {
            // Only show the form errors when the user exits the form
            if (focusTarget == null && !hasFocus)
            {
                // Make sure to un-focus whichever field was previously focused...
                v.clearFocus();
                // ...only then display the errors
                validateForm(CreateAccountFragment.this, true);
            }
        }
    };

    private Runnable closeRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            // Marks the account as created so shouldBackout returns false, then dispatches the
            // close route through RouterService instead of Controller.
            accountCreated = true;
            Route route = new Route("/close", new CallingContext(CreateAccountFragment.this));
            RouterService.getInstance().dispatchRoute(route);
        }
    };
}
