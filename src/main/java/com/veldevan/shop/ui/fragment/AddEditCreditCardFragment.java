/*
 * Drives a form that creates a new saved payment card, or edits one whose uid is carried on the
 * route and found in the store, including picking a billing address and deleting the card. Text
 * fields are read back through the ICreditCard getters that Validation.validateCreditCard uses;
 * showCardErrors then paints both stored and fresh errors, and saveCard writes everything into a
 * ProfileCreditCard and routes away. Shared state such as selectedAddress, previousAddress and
 * newAddressPending is changed by the address button, the smart-default switch, model status
 * callbacks and a Prefs value read in onStart. The expiry dialog returns month and year packed
 * into its result code, and lastActionTime stops the expiry focus listener from reopening it
 * within half a second of other actions. shouldBackout and the closing flag decide whether leaving
 * needs a confirmation.
 */
package com.veldevan.shop.ui.fragment;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import app.gateway.TextUtils2;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.shop.AlertController;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.Route;
import com.veldevan.shop.RouterService;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.ContentfulRichTextKt;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.IBackoutConfirmation;
import com.veldevan.shop.model.ICreditCard;
import com.veldevan.shop.model.IProfileAddress;
import com.veldevan.shop.model.ModelContextStatus;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.ProfileCreditCard;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.model.RegionCreditCard;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.ui.activity.BaseActivity;
import com.veldevan.shop.ui.dialog.CardExpiryDialogFragment;
import com.veldevan.shop.ui.view.EmptyStateViewFlipper;
import com.veldevan.shop.ui.view.LuluEditText;
import com.veldevan.shop.util.CallingContext;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.UUID;
import com.veldevan.shop.util.ViewUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Fragment class for creating a new credit card or editing an existing credit card which includes a
 * button to delete the credit card.
 *
 */
public class AddEditCreditCardFragment extends BaseFragment
        implements ICreditCard, DataObjectStatus.DataObjectStatusListener, ModelContextStatus.ModelContextStatusListener, IBackoutConfirmation {

    /**
     * Request code given to setTargetFragment for the expiry dialog; onActivityResult only unpacks
     * results carrying it, and onResume reattaches the dialog with it.
     */
    private static final int CARD_EXPIRY_REQUEST_CODE = 102;

    /**
     * View displaying the selected billing address.
     */
    @Nullable
    private View addressContainer;

    /**
     * Shown in place of addressContainer whenever no billing address is selected; see
     * updateAddressSection.
     */
    private Button addAddressButton;

    /**
     * First view to be found in error state.
     */
    private View firstErrorView;

    /**
     * TextView displays the billing address.
     */
    @Nullable
    private TextView addressText;

    /**
     * The billing address error view.
     */
    private View addressErrorView;

    /**
     * The error text view inside the addressErrorView.
     */
    private TextView addressErrorText;

    /**
     * The user's credit card that is to be modified.
     */
    @Nullable
    private ProfileCreditCard creditCard;

    /**
     * Text field for entering the expiration date of a credit card.
     */
    private LuluEditText expiryField;

    /**
     * Clickable wrapper around the read-only expiry field; tapping it opens the expiry dialog.
     */
    private View expiryContainer;

    /**
     * Text field for entering the name on a credit card.
     */
    private LuluEditText nameField;

    /**
     * Text field for entering the credit card number.
     */
    private LuluEditText cardNumberField;

    /**
     * The card expiry dialog fragment.
     */
    private DialogFragment expiryDialog;

    /**
     * True if the adding new address button is pressed, will be preserved in rotation.
     */
    private boolean newAddressPending;

    /**
     * Billing address used by saveCard; null blocks saving with a missing-address error. runAction
     * may set it to the card itself, which is why it has the interface type, and only
     * ProfileAddress values yield a uid in getBillingAddressId.
     */
    @Nullable
    private IProfileAddress selectedAddress;

    /**
     * Address to go back to when the smart-default switch is turned off after it replaced the
     * selection with defaultAddress.
     */
    @Nullable
    private IProfileAddress previousAddress;

    /**
     * Bundle keys for the three text values written in onSaveInstanceState and read back in
     * onCreateView.
     */
    private static final String TEXT_FIELD_TAG_CARD_NUMBER = "TEXT_FIELD_TAG_CARD_NUMBER";
    private static final String TEXT_FIELD_TAG_EXP_DATE = "TEXT_FIELD_TAG_EXP_DATE";
    private static final String TEXT_FIELD_TAG_FULL_NAME = "TEXT_FIELD_TAG_FULL_NAME";

    /**
     * The edit text field used to enter the 3-4 digit code on the back of a card.
     */
    private LuluEditText cvvField;

    /**
     * Visible only in edit mode; it opens the removal confirmation.
     */
    private Button removeButton;

    /**
     * Lets checkout use the shipping address as billing address; hidden unless onViewCreated
     * enables smart defaults.
     */
    private SwitchMaterial smartDefaultSwitch;

    /**
     * True when an existing card is being edited.
     */
    private boolean editMode;

    /**
     * True when the card being edited already has errors to show.
     */
    private boolean hasEditableInput;

    /**
     * Temporarily store cvv when back out
     */
    private String savedCvv;

    /**
     * Temporarily store name when back out
     */
    private String savedName;

    /**
     * Temporarily store expiration date when back out
     */
    private String savedExpiry;

    /**
     * Temporarily store card number when back out
     */
    private String savedCardNumber;

    /**
     * The user's expiration month, preserved across rotation.
     */
    private int expiryMonth;

    /**
     * The user's expiration year, preserved across rotation.
     */
    private int expiryYear;

    /**
     * Prevent action right after result recover
     */
    private long lastActionTime;

    /**
     * Should avoid showing confirmation on closing
     */
    private boolean closing = false;

    /**
     * When fromCheckOut is true, is called from checkout via add new credit card, otherwise is called from account.
     */
    private boolean fromCheckout;

    /**
     * Set just before a programmatic setChecked that will really flip the switch, so the single
     * onCheckedChanged call it causes is skipped and clears the flag.
     */
    private boolean suppressSwitchListener;

    /**
     * Profile address behind the current bag's shipping address, loaded only when opened from
     * checkout; it is what the smart-default switch selects.
     */
    @Nullable
    private ProfileAddress defaultAddress;

    /**
     * The address.uid for the initial billing address id.
     */
    @Nullable
    private String initialBillingAddressId;

    /**
     * Each call pairs a field with its error key and with the stored card's value read through the
     * same getter this fragment uses for that field, so stored errors show only while the field
     * still holds that value. Month and year both target expiryField, so a year error set later
     * replaces a month error on it.
     */
    private void showCardErrors(@NonNull List<ErrorState> errors) {
        showFieldError(cvvField, creditCard != null ? creditCard.getCardNumber() : null,
                "card_verification_value", errors);
        showFieldError(expiryField, creditCard != null ? creditCard.getIssuer() : null,
                "card_expiry_month", errors);
        showFieldError(expiryField, creditCard != null ? creditCard.getSecurityCode() : null,
                "card_expiry_year", errors);
        showFieldError(nameField, creditCard != null ? creditCard.getExpiryDate() : null,
                "card_holder_name", errors);
        showFieldError(cardNumberField, creditCard != null ? creditCard.getHolderName() : null,
                "card_number", errors);
    }

    /**
     * Validates the current field contents through this fragment's getters and returns true when
     * the error list is empty. Stamping lastActionTime keeps the expiry focus listener from
     * opening the dialog while focus moves during validation. The focusable flag of the
     * card-number edit text tells the validator whether the number is still editable; it is false
     * for a masked stored number. The save button passes ignoreMissing false; focus loss and
     * onResume pass true.
     */
    private boolean validateForm(boolean ignoreMissing) {
        lastActionTime = System.currentTimeMillis();
        // Reset so that only errors from this run decide where focus moves.
        firstErrorView = null;
        List<ErrorState> errors = Validation.validateCreditCard(this,
                false, cardNumberField.getEditText().isFocusable(),
                "ui", new CallingContext(this), ignoreMissing);
        showCardErrors(errors);

        // If the method was not called by focus change listeners, update views
        if (!ignoreMissing){
            // Focus jumps to a field with a fresh error only on an explicit save, never during the
            // silent checks.
            if (firstErrorView != null) {
                firstErrorView.requestFocus();
            }
        }
        // Stored card errors painted by showCardErrors do not count here; only the freshly
        // validated list decides.
        return errors.size() == 0;
    }


    /*
     * Populates the fields in the fragment with the information associated with the ProfileCreditCard object.
     */
    private void populateFields() {
        // Called from onViewCreated and from the card's status callback; getString below needs an
        // attached context, so without a host activity nothing is filled.
        if (getHostActivity() == null) {
            return;
        }
        final CharSequence morphFormat;

        // Detached first so programmatic setText calls below are not reformatted by the watcher.
        cardNumberField.getEditText().removeTextChangedListener(cardNumberWatcher);

        if(editMode && this.creditCard != null) {
            // Month and year come from the stored card as numeric strings, since parseInt throws
            // otherwise; they also seed expiryMonth and expiryYear, which saveCard writes back
            // even if the dialog is never opened.
            expiryMonth = Integer.parseInt(this.creditCard.getIssuer());
            expiryYear = Integer.parseInt(this.creditCard.getSecurityCode());
            expiryField.setText(
                    getString(R.string.profile_flow_expiry_date, expiryMonth, expiryYear));
            cvvField.setText(this.creditCard.getCardNumber());
            morphFormat = formatCardHolderName(this.creditCard.getHolderName());
            // A stored number containing bullets is masked; it is shown read-only and without the
            // watcher, because formatCardNumber keeps only digits and would erase the bullets. An
            // unmasked stored number stays editable, and since the watcher is added before setText
            // it is grouped at once.
            if (morphFormat.toString().contains("\u2022")) {
                cardNumberField.setText(morphFormat);
                cardNumberField.setEditable(false);
            } else {
                cardNumberField.addTextWatcher(cardNumberWatcher);
                cardNumberField.setText(this.creditCard.getHolderName());
                cardNumberField.setEditable(true);
            }
            nameField.setText(this.creditCard.getExpiryDate());

            // Stored errors are passed as the fresh list too, so they appear on the fields and set
            // firstErrorView without a validation run.
            showCardErrors(this.creditCard.getErrors());
        }else{
            // Add mode restores values stashed by onPause when the view is rebuilt, for example
            // after returning from an address screen; savedCardNumber stays null until the first
            // onPause, so a fresh form stays empty.
            cardNumberField.addTextWatcher(cardNumberWatcher);
            if (savedCardNumber != null) {
                expiryField.setText(savedExpiry);
                cardNumberField.setText(savedCardNumber);
                nameField.setText(savedName);
                cvvField.setText(savedCvv);
            }
        }
    }

    /**
     * Returns the entered card number without spaces, or {@code null} if
     * no card number field exists.
     */
    @Nullable
    @Override
    public String getHolderName() {
        // Example: "4111 1111 1111 1111" gives "4111111111111111". Bullets of a masked number are
        // kept and reach saveCard and CreditCardType.detectFromNumber as they are.
        return cardNumberField != null ? cardNumberField.getText().toString().replace(" ", "").trim() : null;
    }

    /**
     * Returns the trimmed text of the name field, or {@code null} if no name field exists.
     */
    @Nullable
    @Override
    public String getExpiryDate() {
        // Validation and saveCard read the name field through this getter.
        return nameField != null ? nameField.getText().toString().trim() : null;
    }

    /**
     * Returns the trimmed expiry month, or {@code null} if no expiry date is entered.
     */
    @Nullable
    @Override
    public String getIssuer() {
        // The text is split on "/" and the first part trimmed; for a text such as "7 / 2027" this
        // gives "7". Text without a slash gives null instead of a split result.
        return expiryField != null && !TextUtils.isEmpty(expiryField.getText().toString()) &&
                expiryField.getText().toString().contains("/")
                ? expiryField.getText().toString().split("/")[0].trim() : null;
    }

    /**
     * Returns the trimmed expiry year, or {@code null} if no expiry date is entered.
     */
    @Nullable
    @Override
    public String getSecurityCode() {
        // Same parsing as getIssuer, taking the part after the slash, such as "2027" for "7 /
        // 2027".
        return expiryField != null && !TextUtils.isEmpty(expiryField.getText().toString()) &&
                expiryField.getText().toString().contains("/")
                ? expiryField.getText().toString().split("/")[1].trim() : null;
    }

    /**
     * Returns the text of the cvv field, or {@code null} if no cvv field exists.
     */
    @Nullable
    @Override
    public String getCardNumber() {
        // Returns the CVV untrimmed; saveCard passes this value to updateDetails and, from
        // checkout, to attachCreditCard.
        return cvvField != null ? cvvField.getText().toString() : null;
    }

    /**
     * Detected from the space-free card number on every call, so it follows the field as the user
     * types.
     */
    @Nullable
    @Override
    public CreditCardType getCardType() {
        return CreditCardType.detectFromNumber(getHolderName());
    }

    /**
     * The simple class name is used as the page name.
     */
    @NonNull
    @Override
    public String getPageName() {
        return AddEditCreditCardFragment.class.getSimpleName();
    }

    /**
     * Runs after the save menu's validation passes. A missing billing address or a profile address
     * with a DAV issue each aborts with an error dialog before any card object is touched. Edit
     * mode updates the existing card in place; add mode creates a ProfileCreditCard under a
     * freshly generated uid. Success is judged from the edited card's own errors and its address's
     * errors after updateDetails, so in add mode, where creditCard is null, it is always true.
     */
    private void saveCard() {
        ViewUtil.hideKeyboard(emptyStateFlipper);
        // A null detection result falls back to the stored card's type, so an edit keeps a known
        // type when detection fails.
        CreditCardType cardType = CreditCardType.detectFromNumber(getHolderName());
        if (cardType == null && creditCard != null && creditCard.getCardType() != null){
            cardType = creditCard.getCardType();
        }

        if(selectedAddress == null){
            AlertController.getInstance().showErrorDialog(getHostActivity(),
                    new AppError(Controller.getInstance().getString(R.string.profile_flow_error_your_payment_requires), "missing_billing_address"), null);
            return;
        }

        ProfileAddress p = selectedAddress instanceof ProfileAddress ? (ProfileAddress) selectedAddress : null;
        if(p != null && p.hasDavIssue()){
            AlertController.getInstance().showErrorDialog(getHostActivity(),
                    new AppError(Controller.getInstance().getString(R.string.add_cc_error_dav), "dav_error"), null);
            return;
        }

        final ProfileCreditCard card;

        if (editMode) {
            card = this.creditCard;
        } else {
            //Account model
            UUID uuid = new UUID();
            card = DataObjectKt.get(new ProfileCreditCard(null), uuid.generate());
        }

        // The card is marked default if it already was primary, or if the model reports no primary
        // card uid at all.
        boolean isDefault = (this.creditCard != null && this.creditCard.isPrimary()) || new ProfileCreditCard(null).getPrimaryCardUid() == null;

        final ProfileAddress profileAddress = selectedAddress instanceof ProfileAddress ? (ProfileAddress) selectedAddress : null;

        // Keep only digits and mask bullets of the entered card number
        String cardNumber = getHolderName();
        if (cardNumber != null && !TextUtils.isEmpty(cardNumber)) {
            StringBuilder digits = new StringBuilder();
            for (int i = 0; i < cardNumber.length(); i++) {
                char c = cardNumber.charAt(i);
                if (Character.isDigit(c) || c == '\u2022') {
                    digits.append(c);
                }
            }
            cardNumber = digits.toString();
        }

        // Month and year come from the int fields set by populateFields or the expiry dialog, not
        // from the text; the address parts are copied from selectedAddress, which is also passed
        // as a ProfileAddress when it is one.
        card.updateDetails(isDefault, ContentfulRichTextKt.createCardDescription(this),
                String.valueOf(expiryMonth),
                String.valueOf(expiryYear),
                getExpiryDate(),
                cardNumber,
                cardType,
                getCardNumber(),
                profileAddress,
                selectedAddress.getNickName(),
                selectedAddress.getFirstName(),
                selectedAddress.getLastName(),
                selectedAddress.getAddressLine1(),
                selectedAddress.getAddressLine2(),
                selectedAddress.getCity(),
                selectedAddress.getState(),
                selectedAddress.getCountryCode(),
                selectedAddress.getPostalCode(),
                selectedAddress.getAddressLine3(),
                null);

        boolean success = !(this.creditCard != null && this.creditCard.hasErrors())
                && !(this.creditCard != null && this.creditCard.getProfileAddress() != null && this.creditCard.getProfileAddress().hasErrors());

        if (success) {
            // From checkout the saved card is attached to the current bag together with the CVV.
            if(fromCheckout){
                TextUtils2.getCurrentBag(null).attachCreditCard(card, getCardNumber(), new CallingContext(this));
            }
            // When a checkout route is on the stack the router pops back to it and nothing else
            // happens; otherwise this screen closes and, from the account side, the card list
            // opens as a modal unless it is already on the stack.
            if (RouterService.getInstance().popToRoute("/checkout")) {
                return;
            }
            Route closeRoute = new Route("/close", new CallingContext(this));
            Controller.getInstance().handleRoute(closeRoute);
            if (!fromCheckout && RouterService.getInstance().findRoute("/credit_card_list") == null) {
                Route route = new Route("/credit_card_list", new CallingContext(this));
                route.enableModal();
                Controller.getInstance().handleRoute(route);
            }
        }
    }

    @Nullable
    private String getBillingAddressId() {
        // An address stored inline on the card, or any other non-ProfileAddress selection, has no
        // uid here and yields null, which shouldBackout compares against initialBillingAddressId.
        if (selectedAddress instanceof ProfileAddress) {
            return ((ProfileAddress)selectedAddress).getUid();
        }

        return null;
    }

    /*
     * Shows the first error matching the field key on the given text field, both from the card's
     * stored errors and from the freshly validated errors.
     */
    private void showFieldError(final @NonNull LuluEditText textView,
                                final @Nullable String field, String fieldKey, List<ErrorState> processedErrors) {
        // creditCard is set only together with editMode in onCreate, so stored errors are
        // considered only when editing.
        if(creditCard != null) {
            List<ErrorState> errors = creditCard.getErrors();

            String errorMessage = null;
            List<ErrorState> filteredErrorStates = new ArrayList<>();

            //  Filter for error states with a matching field value.
            for (ErrorState e : errors) {

                if (fieldKey.equals(e.getField())) {
                    filteredErrorStates
                            .add(e);
                }
            }

            //  Grab the error message out of the first filtered Error State (if it exists).
            ErrorState filteredErrorState = CollectionUtil.first(
                    filteredErrorStates);
            if (filteredErrorState != null) {

                errorMessage = filteredErrorState
                        .getMessage();
            }

            //  If we found an error message
            if (errorMessage != null) {

                //  If the corresponding field value and text view value are equal, show error
                //  set the error message on the text view
                if (Objects.equals(field, textView.getText().toString())) {

                    // Equal values mean the user has not changed the field since the error was
                    // recorded; once the text differs, this stored error is not set again.
                    textView.setError(errorMessage);
                }
            }
        }
        // Fresh validation errors are applied whatever the field holds.
        List<ErrorState> processedFilteredErrorStates = new ArrayList<>();

        //  Filter for error states with a matching field value.
        for (ErrorState e : processedErrors) {

            if (fieldKey.equals(e.getField())) {
                processedFilteredErrorStates
                        .add(e);
            }
        }

        //  Grab an error message out of the first filtered Error State (if it exists).
        ErrorState filteredProcessedErrorState = CollectionUtil.first(
                processedFilteredErrorStates);

        //  If a filtered Error State was found
        if (filteredProcessedErrorState != null) {

            //  Set the error message on the text field.
            textView.setError(filteredProcessedErrorState.getMessage());

            // Each field with a fresh error overwrites this, so after showCardErrors it points at
            // the last such field in that call order.
            firstErrorView = textView;
        }
    }

    @Override
    public void runAction(@NonNull Runnable runnable) {
        if(editMode  && creditCard != null){
            if(creditCard.getProfileAddress() == null && !TextUtils.isEmpty(this.creditCard.getAddressLine1())) {
                selectedAddress = creditCard;
            }
        }
        runnable.run();
    }

    @Override
    public void onBackout(Runnable closeRunnable) {
        Runnable trackFormClosedEventCallback = closeRunnable;
        // The supplied close action runs only from the confirm dialog's listener.
        AlertController.getInstance().showConfirmDialog(getActivity(), (dialogInterface, i) -> trackFormClosedEventCallback.run());
    }

    @Override
    public boolean shouldBackout() {
        // Once closeRunnable has started closing, no further confirmation is asked.
        if (closing) {
            return false;
        }

        //  Check if all fields are empty
        if (!editMode) {
            // Add mode counts as changed when the billing address differs from the one captured in
            // onViewCreated or any field has non-blank text; a lone space typed in the name field
            // is not a change.
            return !Objects.equals(getBillingAddressId(), initialBillingAddressId) || !cvvField.getText().toString().trim().isEmpty()
                    || !cardNumberField.getText().toString().trim().isEmpty()
                    || !nameField.getText().toString().trim().isEmpty()
                    || !expiryField.getText().toString().trim().isEmpty();

        }

        // Edit mode counts a switch to a different profile address as a change; after that only
        // name, month and year are compared with the stored card, so edits to card number or CVV
        // alone do not ask for confirmation.
        if(selectedAddress instanceof ProfileAddress
                && !((ProfileAddress) selectedAddress).getUid().equals(creditCard.getProfileAddressUid())){
            return true;
        }
        String issuer = getIssuer();
        String secCode = getSecurityCode();

        //  Check if field values differ from the current credit card values.
        if (nameField.getText().toString().trim().equals(creditCard.getExpiryDate())) {

            // A missing month matches only a stored null; otherwise the trimmed text must equal
            // the stored value exactly, so "07" against a stored "7" counts as changed.
            if(issuer == null ? creditCard.getIssuer() == null : issuer.trim().equals(creditCard.getIssuer())) {

                if(secCode == null ?  creditCard.getSecurityCode() == null : secCode.trim().equals(creditCard.getSecurityCode())){
                    return false;
                }

                return true;
            }
            return true;
        }

        return true;
    }

    /**
     * The current index the cursor position is changed to.
     */
    private int cursorPosition = -1;

    /**
     * True if the text is currently being changed, otherwise false.
     */
    private boolean ignoreChange = false;

    /*
     * Helper method used to format the user input number sequence in the credit card EditText.
     * For example, if the user's number was 1234567812345678, the appearance of this number in the
     * EditText would be formatted as: 1234 5678 1234 5678.
     *
     * @param s the sequence of numbers representing the user's input number sequence
     * @return the formatted number sequence
     */
    private String formatCardNumber(String s) {
        StringBuilder builder = new StringBuilder();
        int charNumber = 0;
        // Only ASCII digits are kept, with a space after every fourth one; "123456" gives "1234
        // 56" and "12a34" gives "1234".
        for (int i=0; i<s.length(); i++) {
            if (s.charAt(i) >= '0' && s.charAt(i) <= '9') {
                builder.append(s.charAt(i));
                charNumber++;
                // The check uses the input index, not the digit count, so a digit group at the
                // very end gets no trailing space ("1234" stays "1234"), while "1234 " keeps its
                // space and equals its input, which leaves the watcher idle.
                if (charNumber % 4 == 0 && i < s.length() - 1) {
                    builder.append(' ');
                }
            }
        }
        return builder.toString();
    }

    /**
     * Formats a stored card number for display, replacing each 'x' with a bullet and
     * grouping the characters in fours.
     *
     * @param name The stored card number.
     * @return the formatted number sequence, or an empty string if there is none.
     */
    private CharSequence formatCardHolderName(String name) {
        // Null or empty input gives an empty string, which populateFields treats as an unmasked
        // number.
        if (name == null || TextUtils.isEmpty(name)) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Both lowercase and uppercase x become bullets.
        name = name.replaceAll("(?i)x", "\u2022");
        for (int i=0; i<name.length(); i++) {
            // A space goes before indexes 4, 8, 12 and so on, except before the last character:
            // "xxxxxxxxxxxx1234" becomes "•••• •••• •••• 1234", while the 13-character
            // "xxxxxxxxxxxx1" becomes "•••• •••• ••••1".
            if (i > 1 && i % 4 == 0 && i != name.length() - 1) {
                builder.append(" ");
            }
            builder.append(name.charAt(i));
        }
        return builder.toString();
    }

    private void showExpiryDialog() {
        // Stamped so the focus listener ignores focus changes caused by opening the dialog.
        lastActionTime = System.currentTimeMillis();
        expiryField.setError(null, true);
        ViewUtil.hideKeyboard(expiryField);
        String month = creditCard != null ? creditCard.getIssuer() : null;
        String year = creditCard != null ? creditCard.getSecurityCode() : null;
        // The dialog is preset from the stored card only when month and year both parse to
        // non-zero values, so in add mode it opens blank; values picked earlier in this form are
        // not passed in.
        int m = month != null ? Integer.parseInt(month) : 0;
        int y = year != null ? Integer.parseInt(year) : 0;
        DialogFragment dialog;
        if (m != 0 && y != 0){
            dialog = new CardExpiryDialogFragment();
            Bundle args = new Bundle();
            args.putInt("month", m);
            args.putInt("year", y);
            dialog.setArguments(args);
        } else {
            dialog = new CardExpiryDialogFragment();
        }

        // The target and request code route the picked date to onActivityResult.
        dialog.setTargetFragment(this, CARD_EXPIRY_REQUEST_CODE);

        // show the card expiry date dialog to in order to select the month and year of the card in progress
        dialog.show(getFragmentManager(), "card_expiry_dialog");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        lastActionTime = System.currentTimeMillis();
        if (requestCode == CARD_EXPIRY_REQUEST_CODE) {
            // The dialog packs its choice as month shifted left 16 bits plus year; month 7, year
            // 2027 arrive as 460779, and 460779 >> 16 gives 7 while 460779 & 0xFFFF gives 2027.
            // Codes of zero or below, which include Activity.RESULT_CANCELED and RESULT_OK, are
            // ignored.
            if (resultCode > 0) {
                expiryMonth = resultCode >> 16;
                expiryYear = resultCode & 0xFFFF;
                expiryField.setText(getString(R.string.profile_flow_expiry_date, expiryMonth, expiryYear));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstance) {
        super.onCreate(savedInstance);

        Bundle arguments = getArguments();

        // Edit mode needs both arguments and a route whose card uid resolves in the store; an
        // unknown uid leaves the fragment in add mode.
        if(arguments != null && getRoute() != null) {
            if (getRoute().getCreditCard() != null){
                ProfileCreditCard cc = DataObjectKt.findByUid(new ProfileCreditCard(null), getRoute().getCreditCard());
                if (cc != null) {
                    editMode = true;
                    creditCard = cc;

                    // The billing address starts as the card's linked address; a card with stored
                    // errors sets hasEditableInput so onResume re-validates and shows them.
                    selectedAddress = creditCard.getProfileAddress();
                    if(CollectionUtil.isNotEmpty(creditCard.getErrors())){
                        hasEditableInput = true;
                    }

                }
            }
        }

        Route route = RouterService.getInstance().findRoute("/checkout");

        // Any checkout route on the stack counts as the checkout flow, which also drives bag
        // attachment in saveCard and the smart-default switch.
        fromCheckout = route !=null;

        if(fromCheckout) {
            OrderShippingAddress shippingAddress =
                    new Order(null).getCurrentBag().getShippingAddress();
            defaultAddress = shippingAddress != null ? shippingAddress.getProfileAddress() : null;
        }

        // Month and year were saved as strings in onSaveInstanceState and are parsed back here;
        // newAddressPending survives so an address saved during recreation is still picked up.
        if (savedInstance != null) {
            expiryMonth = Integer.parseInt(savedInstance.getString("month"));
            expiryYear = Integer.parseInt(savedInstance.getString("year"));
            newAddressPending = savedInstance.getBoolean("new_address");
        }
    }

    /**
     * Shows the back-out confirmation when there are unsaved changes.
     */
    @Override
    public boolean requiresLogin() {
        // Returns true only when there are unsaved changes; confirming runs closeRunnable, which
        // sets closing so later checks return false.
        if (shouldBackout()) {
            Runnable trackFormClosedEventCallback = closeRunnable;
            AlertController.getInstance().showConfirmDialog(getActivity(), (dialogInterface, i) -> trackFormClosedEventCallback.run());
            return true;
        }

        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menuInflater.inflate(R.menu.fragment_add_card_menu, menu);
        super.onCreateOptionsMenu(menu, menuInflater);

        MenuItem saveButton = menu.findItem(R.id.menu_save);
        // The click is always consumed; saveCard runs only when validation passes, and a failure
        // moves focus to a field with an error.
        saveButton.setOnMenuItemClickListener(item -> {
            //  Validate the form, falling back to firstErrorView
            if (validateForm(false)) {

                //  Save the value of this fragment
                saveCard();
            }
            return true;
        });
    }

    @Override
    @NonNull
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_add_credit_card, container, false);
        // The root layout is kept as emptyStateFlipper, which keyboard hiding and showing use.
        emptyStateFlipper = (EmptyStateViewFlipper) layout;

        Region region = TextUtils2.getSelectedRegion(null);

        // One icon per card kind accepted in the selected region; without a region no icons are
        // added.
        if (region != null) {
            LinearLayout accepted = (LinearLayout) layout.findViewById(R.id.credit_card_icons);

            for (RegionCreditCard card : region.getCreditCards()) {
                card.addCardIcon(accepted);
            }
        }

        cardNumberField = (LuluEditText) layout.findViewById(R.id.name);
        cvvField = (LuluEditText) layout.findViewById(R.id.cvv);
        // The CVV field is shown when the account flag is on, or in checkout with checkout V2
        // enabled; otherwise it is gone.
        cvvField.setVisibility(Config.getInstance().isAccountCvvVisibleEnabled()
                || (RouterService.getInstance().findRoute("/checkout") != null
                        && Config.getInstance().isCheckoutV2Enabled()) ? View.VISIBLE
                : View.GONE);

        nameField = (LuluEditText) layout.findViewById(R.id.expiry_date);
        // Next on the name field opens the expiry dialog instead of moving focus, because the
        // expiry field cannot be typed into.
        nameField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_NEXT) {
                showExpiryDialog();
                return true;
            }
            return false;
        });

        addAddressButton = layout.findViewById(R.id.add_address_button);

        expiryField = (LuluEditText) layout.findViewById(R.id.issuer);
        // Read-only: its text is set only by populateFields, restored state or the dialog result.
        expiryField.setEditable(false);

        expiryContainer = layout.findViewById(R.id.issuer_field);
        expiryContainer.setOnClickListener(view -> showExpiryDialog());

        // The expiry field is left out here; its focus is handled by expiryFocusListener, attached
        // in onModelUpdated.
        cardNumberField.setOnFocusChangeListener(focusListener);
        cvvField.setOnFocusChangeListener(focusListener);
        nameField.setOnFocusChangeListener(focusListener);

        // Restores typed text after recreation; the expiry ints themselves came back in onCreate.
        if (savedInstanceState != null) {
            cardNumberField.setText(savedInstanceState.getString(TEXT_FIELD_TAG_CARD_NUMBER));
            expiryField.setText(savedInstanceState.getString(TEXT_FIELD_TAG_EXP_DATE));
            nameField.setText(savedInstanceState.getString(TEXT_FIELD_TAG_FULL_NAME));
            nameField.requestFocus();
        }

        addAddressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                DataObjectFilter filter = new DataObjectFilter();
                filter.regionUid = new Region(null).getSelectedRegionUid();

                // Marks that the next address saved from the opened screen should become the
                // billing address; onStatusChanged clears it.
                newAddressPending = true;

                // With no addresses in the selected region the add form opens directly, otherwise
                // the picker list; both open modally with setBlockPopToIfFound(true).
                if (ProfileAddress.getInstance(null).findAll(filter).size() == 0) {
                    Route route = new Route("/add_address", new CallingContext(AddEditCreditCardFragment.this));
                    route.enableModal();
                    route.setBlockPopToIfFound(true);
                    Controller.getInstance().handleRoute(route);
                } else {
                    Route route = new Route("/credit_card_address_list", new CallingContext(AddEditCreditCardFragment.this));
                    route.enableModal();
                    route.setBlockPopToIfFound(true);
                    Controller.getInstance().handleRoute(route);
                }
            }
        });

        addressContainer = layout.findViewById(R.id.address_container);
        addressContainer.setElevation(getResources().getDimensionPixelSize(R.dimen.default_elevation));
        addressContainer.setOnClickListener(view -> {
            newAddressPending = true;

            Route route = new Route("/credit_card_address_list", new CallingContext(AddEditCreditCardFragment.this));
            route.enableModal();
            // The picker is preselected with the current billing address uid, null when the
            // selection has none.
            route.setAddress(getBillingAddressId());
            route.setBlockPopToIfFound(true);
            Controller.getInstance().handleRoute(route);
        });

        addressText = layout.findViewById(R.id.address_text);
        TextView addressTitle = layout.findViewById(R.id.address_title);
        addressTitle.setText(R.string.profile_flow_billing_address);

        addressErrorView = layout.findViewById(R.id.error_text_view);
        addressErrorText = layout.findViewById(R.id.error_text);

        smartDefaultSwitch = layout.findViewById(R.id.smart_default_switch);

        removeButton = (Button) layout.findViewById(R.id.delete_button);

        return layout;
    }

    /**
     * Validates the form when a field loses focus.
     */
    private final View.OnFocusChangeListener focusListener = (v, hasFocus) -> {
        // On focus loss the form is validated with ignoreMissing true, which is passed to the
        // validator and keeps focus where the user moved it.
        if (!hasFocus) {
            v.clearFocus();
                validateForm(true);
        }
    };

    private final Runnable closeRunnable = () -> {
        // Set before dispatching so shouldBackout returns false while closing and no second
        // confirmation appears.
        closing = true;
        Route route = new Route("/close", new CallingContext(this));
        RouterService.getInstance().dispatchRoute(route);
    };

    /**
     * The text watcher for the credit card EditText, formats text accordingly whenever it changes.
     */
    private final TextWatcher cardNumberWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Records where the cursor belongs after reformatting: a deletion (count 0) keeps it
            // at start, one character typed before the end goes just after it, and anything else,
            // such as typing at the end or pasting, leaves -1 so no selection is set.
            if (ignoreChange) {
                return;
            }

            if (count == 0) {
                cursorPosition = start;
            }
            else if (start < charSequence.length() - 1 && count == 1) {
                cursorPosition = start + 1;
            }
            else {
                cursorPosition = -1;
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The programmatic setText below fires this callback once more with ignoreChange set;
            // clearing it here re-arms the watcher for the next user edit.
            if (ignoreChange) {
                ignoreChange = false;
                return;
            }

            final String original = editable.toString();
            final String formatted = formatCardNumber(original);
            // Ends the cycle: text that is already grouped is left alone.
            if (formatted.equals(original)) {
                return;
            }

            // Example: typing 5 after "1234" gives "12345", which becomes "1234 5" with
            // cursorPosition -1 because the character was typed at the end.
            ignoreChange = true;
            // Copied before setText, whose nested callbacks return early while ignoreChange is
            // set.
            int tmpCursorPosition = cursorPosition;
            cardNumberField.setText(formatted);
            // The cursor is restored only when one was tracked and still lies inside the new text.
            if (cursorPosition != -1 && cursorPosition < formatted.length()) {
                cardNumberField.getEditText().setSelection(tmpCursorPosition);
            }
        }
    };

    public void onRemoveCardClicked(View view) {
        AlertController alertController = AlertController.getInstance();
        Context context = getContext();
        // Bound only to removeButton, which is visible only in edit mode, so creditCard is set
        // when the confirm runs; the card is marked removed and then the screen closes.
        alertController.showDialog(context,
                context.getString(R.string.profile_flow_remove_credit_card), context.getString(R.string.profile_flow_are_you_sure),
                context.getString(R.string.global_remove), context.getString(R.string.global_cancel),
                (dialog, which) -> {
                    creditCard.setRemoved(true, new CallingContext(this));

                    Route route = new Route("/close", new CallingContext(this));
                    Controller.getInstance().handleRoute(route);
                },
                null);
    }

    @Override
    public void onResume() {
        super.onResume();

        hideEmptyState();
        // onPause cleared the target of any open expiry dialog, so it is set again here for the
        // dialog's result to reach this instance.
        DialogFragment fragment = (CardExpiryDialogFragment) getFragmentManager().findFragmentByTag("card_expiry_dialog");
        if (fragment != null) {
            fragment.setTargetFragment(this, CARD_EXPIRY_REQUEST_CODE);
        }

        // Cards loaded with stored errors are validated silently again so their errors show on
        // every resume.
        if (hasEditableInput) {
            validateForm(true);
        }
    }

    @Override
    public void onPause() {

        ViewUtil.hideKeyboard(emptyStateFlipper);
        if (expiryDialog != null) {
            expiryDialog.dismiss();
            expiryDialog.setTargetFragment(null, 0);
            expiryDialog = null;
        }
        // Clears the target of any open expiry dialog while paused; onResume sets it again.
        DialogFragment expiry = (CardExpiryDialogFragment) getFragmentManager().findFragmentByTag("card_expiry_dialog");
        if (expiry != null) {
            expiry.setTargetFragment(null, 0);
        }

        // Add mode only; edit mode refills its fields from the card in populateFields.
        if (!editMode){
            savedExpiry = expiryField.getText().toString();
            savedCardNumber = cardNumberField.getText().toString();
            savedName = nameField.getText().toString();
            savedCvv = cvvField.getText().toString();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the remembered address uid so a later instance does not select it in onStart.
        Prefs.getInstance().setSelectedCardAddress(null);
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean("new_address", newAddressPending);
        // Stored as strings, matching the parseInt calls in onCreate.
        bundle.putString("month", String.valueOf(expiryMonth));
        bundle.putString("cvv_key", cvvField.getText().toString());
        bundle.putString("year", String.valueOf(expiryYear));
        //  Save the value of the field
        bundle.putString(TEXT_FIELD_TAG_CARD_NUMBER, cardNumberField.getText().toString());
        bundle.putString(TEXT_FIELD_TAG_EXP_DATE, expiryField.getText().toString());
        bundle.putString(TEXT_FIELD_TAG_FULL_NAME, nameField.getText().toString());
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both listeners are removed again in onStop.
        ModelContextStatus.addListener(this);
        DataObjectStatus.addListener(this);
        // The title depends on whether a stored card was found in onCreate.
        showMessageResource(creditCard == null
                ? R.string.profile_flow_add_credit_card_title : R.string.profile_flow_edit_credit_card_title);
        BaseActivity activity = (BaseActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_close_icon);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // A uid stored in Prefs, cleared in onDestroy, selects the billing address on each start.
        // The switch is synced to whether it equals defaultAddress, with suppressSwitchListener
        // set only when setChecked really changes the state, since the listener fires only on a
        // change. previousAddress is set too, so turning the switch off returns to this address.
        String uuid = Prefs.getInstance().getSelectedCardAddress();
        ProfileAddress profileAddress = DataObjectKt.findByUid(ProfileAddress.getInstance(null), uuid);
        if(profileAddress != null){
            boolean checked = Objects.equals(defaultAddress, profileAddress);
            suppressSwitchListener = smartDefaultSwitch.isChecked() != checked;
            smartDefaultSwitch.setChecked(checked);
            previousAddress = profileAddress;
            selectedAddress = profileAddress;
            updateAddressSection();
        }

        refreshModel();
    }

    @Override
    public void onStop() {
        super.onStop();
        ModelContextStatus.removeListener(this);
        DataObjectStatus.removeListener(this);
    }

    @Override
    public void onStatusChanged(@NonNull DataObjectStatus status) {
        // An address event selects that address only when the user started an add or pick and the
        // change came from one of the listed address screens, found through the route of the
        // fragment in the status's calling context.
        if (status.getDataObject() instanceof ProfileAddress) {
            ProfileAddress profileAddress = (ProfileAddress)status.getDataObject();
            ArrayList<String> routeNames = new ArrayList<>();
            routeNames.add("/add_address");
            routeNames.add("/edit_address");
            routeNames.add("/address_list");
            routeNames.add("/checkout_address_list");
            CallingContext context = status.getContext();
            BaseFragment fragment = context != null ? context.getFragment() : null;
            Route route = fragment != null ? fragment.getRoute() : null;
            String routeName = route != null ? route.getPath() : null;


            if (newAddressPending && routeName != null && routeNames.contains(routeName)) {
                selectedAddress = profileAddress;
                newAddressPending = false;
            }else{
                // Otherwise, if the selected profile address was removed, the selection is cleared
                // so saveCard asks for a billing address.
                if(profileAddress.isRemoved()
                        && selectedAddress instanceof ProfileAddress
                        && Objects.equals(profileAddress.getUid(), ((ProfileAddress) selectedAddress).getUid())){
                    selectedAddress = null;
                }
            }

            refreshModel();

        } else if (status.getDataObject().equals(creditCard)) {
            populateFields();
            refreshModel();
        }
    }

    @Override
    public void onStatusChanged(@NonNull ModelContextStatus status) {
        // Only logout model context changes refresh the form.
        if (status.getStatus() == ModelContextStatus.StatusType.LOGOUT_MODEL_CONTEXT_CHANGE) {
            refreshModel();
        }
    }

    @Override
    public void onModelUpdated(boolean isComplete) {
        // The expiry focus listener is detached while the address section updates and attached
        // after, so focus shifts caused by view changes cannot open the dialog; this is the only
        // place it gets attached.
        expiryField.setOnFocusChangeListener(null);
        updateAddressSection();
        expiryField.setOnFocusChangeListener(expiryFocusListener);
    }

    /**
     * Update address section.
     */
    private void updateAddressSection() {

        if (selectedAddress == null) {
            addressContainer.setVisibility(View.GONE);
            addAddressButton.setVisibility(View.VISIBLE);

            DataObjectFilter filter = new DataObjectFilter();
            filter.regionUid = new Region(null).getSelectedRegionUid();

            // The button text follows whether the region has any addresses, matching the screen
            // its click handler opens.
            addAddressButton.setText((ProfileAddress
                    .getInstance(null).findAll(filter).size() == 0 ? R.string.global_add_new_address : R.string.profile_flow_add_address));

        } else {
            addressContainer.setVisibility(View.VISIBLE);
            addAddressButton.setVisibility(View.GONE);
            addressText.setText(FormattingUtils.formatAddress(selectedAddress));

            // Only the first error of a profile address is shown; an empty message hides the error
            // row.
            if (selectedAddress instanceof ProfileAddress && ((ProfileAddress) selectedAddress).hasErrors()) {
                ErrorState error = CollectionUtil.first(((ProfileAddress) selectedAddress).getErrors());
                if (error != null) {
                    String message = error.getMessage();
                    addressErrorView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
                    addressErrorText.setText(message);
                }
            } else {
                addressErrorView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Opens the expiry date dialog when the expiry field is clicked.
     */
    private final View.OnClickListener expiryClickListener = new View.OnClickListener() {
        @Override
        public void onClick(@NonNull View v) {
            showExpiryDialog();
        }
    };

    /*
     * Opens the expiry date dialog when the expiry field gains focus more than half a second after the last action.
     */
    private final View.OnFocusChangeListener expiryFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(@NonNull View v, boolean hasFocus) {
            if (hasFocus){
                // The 500 ms window after lastActionTime, stamped by validation, the dialog and
                // view setup, ignores focus that arrives as a side effect of those steps, such as
                // focus returning when the dialog closes.
                if (System.currentTimeMillis() > lastActionTime + 500){
                    showExpiryDialog();
                }
            }
        }
    };

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        DataObjectFilter filter = new DataObjectFilter();
        filter.regionUid = new Region(null).getSelectedRegionUid();

        List addresses = ProfileAddress.getInstance(null).findAll(filter);

        boolean removeSwitcher = true;
        // The switch is used only when smart defaults are enabled, a shipping-derived default
        // address exists and the form was opened from checkout.
        if(Config.getInstance().getCheckoutSmartDefaultsEnabled() && defaultAddress != null && fromCheckout){
            // && binds tighter than ||, so the switch starts checked when exactly one address
            // exists, or when the edited card's address is the default one.
            smartDefaultSwitch.setChecked(addresses.size() == 1 || creditCard != null && Objects.equals(defaultAddress.getUid(), creditCard.getProfileAddressUid()));
            removeSwitcher = false;

            // A sole address in the region is selected automatically when none is selected yet.
            if(selectedAddress == null && addresses.size() == 1){
                selectedAddress = (IProfileAddress) addresses.get(0);
            }

            smartDefaultSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(suppressSwitchListener){
                        suppressSwitchListener = false;
                        return;
                    }
                    // Turning on remembers the current selection and switches to the default;
                    // turning off restores the remembered address, and with none remembered it
                    // keeps the selection and remembers it.
                    if (b) {
                        previousAddress = selectedAddress;
                        selectedAddress = defaultAddress;
                    } else if (previousAddress != null) {
                        selectedAddress = previousAddress;
                    } else {
                        previousAddress = selectedAddress;
                    }
                    updateAddressSection();
                }
            });

        }

        if(removeSwitcher){
            smartDefaultSwitch.setVisibility(View.GONE);

            // Without the switch, an empty selection takes the primary address reached through the
            // first address in the list.
            if(selectedAddress == null && !addresses.isEmpty()){
                selectedAddress = ProfileAddress.getInstance((DataObject) CollectionUtil.first(addresses)).getPrimaryAddress();
            }

        }

        // Stamped so focus landing on the expiry field during setup does not open the dialog.
        lastActionTime = System.currentTimeMillis();
        expiryField.setOnClickListener(expiryClickListener);
        removeButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
        removeButton.setOnClickListener(this::onRemoveCardClicked);

        // Captured after any automatic selection above, so in add mode shouldBackout treats only
        // later address changes as unsaved.
        initialBillingAddressId = getBillingAddressId();

        // Fields are filled before the address section is drawn, and the keyboard is then shown
        // for immediate typing.
        populateFields();
        updateAddressSection();

        ViewUtil.showKeyboard(emptyStateFlipper);
    }

}
