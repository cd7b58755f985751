/*
 * Static checks that turn user input, payment processor reason codes and server error codes into
 * ErrorState objects, each carrying a namespace, an error code, a localized message and the form
 * field it belongs to. The address, card, gift, account and name validators each build a fresh
 * list or map, test fields in a fixed order, and several of them pass the result to
 * AnalyticsService before returning it. Localized texts come from the Controller singleton's
 * resources, and some limits, patterns and messages come from the Config singleton, so both must
 * be ready before any method here runs. The password helpers share one rule: at least eight
 * characters plus a digit, a lowercase and an uppercase letter.
 */
package com.veldevan.shop.model;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.network.atgapi.api.ATGAPI;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.util.CallingContext;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance state: every method is static, and the shared fields are the namespace
 * constant, the email pattern and the two verification-value lengths.
 */
public class Validation {
    /**
     * Matches the "ui" literal that validateAccountFields and validateLoginFields put into their
     * error states directly.
     */
    public static final String NAMESPACE_UI = "ui";

    /**
     * Both bounds are read once, when the class is first initialised, so Config must already hold
     * its values by then, and later changes to Config are not seen by validateCreditCard or
     * validateCvv.
     */
    private static final int cvvMinLength = Config.getInstance().getCreditCardVerificationValueMinLength();
    private static final int cvvMaxLength = Config.getInstance().getCreditCardVerificationValueMaxLength();
    public static final Pattern emailPattern = Pattern.compile("[a-zA-Z0-9+._%\\-!#$&'*/=?^`{|}~]{1,256}@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

    /**
     * Maps a payment processor reason code to an error state; returns null for a successful transaction.
     */
    @Nullable
    public static ErrorState errorStateForResponseCode(int reasonCode, @Nullable String formFieldName, @NonNull String namespace) {
        // The label is looked up only after the form field name maps to a known field; when either
        // lookup yields null the message stays empty and only the error code identifies the
        // problem.
        String compoundFieldName = null;
        String errorCode;
        String errorMessage = "";
        String atgFieldName = null;
        // Example: reason 101 with form field billTo_city maps to city, whose localized label
        // fills field_missing_param, giving code missing_fields on field city. Any reason code
        // without its own case falls to default and yields code unknown with an empty message.
        switch (reasonCode) {
            case 100:
                // Callers have to treat null as no error; every other code, including ones without
                // a case, yields a non-null state.
                return null;
            case 101:
                atgFieldName = mapFormFieldName(formFieldName);
                if (atgFieldName != null) {
                    compoundFieldName = getFieldLabel(atgFieldName);
                }
                if (compoundFieldName != null) {
                    errorMessage = Controller.getInstance().getString(R.string.field_missing_param, compoundFieldName);
                }
                errorCode = "missing_fields";
                break;
            case 102:
                // Reason 102 follows the same lookup as 101 but uses field_invalid_param and code
                // invalid_data; for the form name card_cvNumber the error points at
                // card_verification_value.
                atgFieldName = mapFormFieldName(formFieldName);
                if (atgFieldName != null) {
                    compoundFieldName = getFieldLabel(atgFieldName);
                }
                if (compoundFieldName != null) {
                    errorMessage = Controller.getInstance().getString(R.string.field_invalid_param, compoundFieldName);
                }
                errorCode = "invalid_data";
                break;
            case 110:
                errorCode = "partial_approval";
                break;
            case 150:
                errorCode = "system_failure";
                break;
            case 151:
                errorCode = "server_timeout";
                break;
            case 152:
                errorCode = "server_timeout2";
                break;
            case 200:
                errorCode = "avs_check_fail";
                errorMessage = Controller.getInstance().getString(R.string.field_invalid_address);
                // This failure always targets billing_address with a fixed message and does not
                // use formFieldName.
                atgFieldName = "billing_address";
                break;
            case 201:
                errorCode = "bank_questions_request";
                break;
            case 202:
                errorCode = "expired_card";
                break;
            case 203:
                errorCode = "general_card_decline";
                break;
            case 204:
                errorCode = "insufficient_funds";
                break;
            case 205:
                errorCode = "stolen_lost_card";
                break;
            case 207:
                errorCode = "bank_unavailable";
                break;
            case 208:
                errorCode = "inactive_or_in_person_only";
                break;
            case 209:
                errorCode = "amex_cid_not_match";
                errorMessage = Controller.getInstance().getString(R.string.field_invalid_verification_number);
                // Codes 209 and 211 share the verification-number message and field but keep
                // distinct error codes, so callers can still tell them apart.
                atgFieldName = "card_verification_value";
                break;
            case 210:
                errorCode = "credit_limit";
                break;
            case 211:
                errorCode = "invalid_verification_number";
                errorMessage = Controller.getInstance().getString(R.string.field_invalid_verification_number);
                atgFieldName = "card_verification_value";
                break;
            case 220:
                errorCode = "declined_account";
                break;
            case 221:
                errorCode = "black_list";
                break;
            case 222:
                errorCode = "account_frozen";
                break;
            case 230:
                errorCode = "cvn_fail";
                break;
            case 231:
                errorCode = "invalid_account_number";
                break;
            case 232:
                errorCode = "card_type_not_accepted";
                break;
            case 233:
                errorCode = "general_card_decline2";
                break;
            case 234:
                errorCode = "merchant_config_issue";
                break;
            case 236:
                errorCode = "processor_failure";
                break;
            case 240:
                errorCode = "card_type_invalid";
                break;

            case 250:
                errorCode = "payment_processor_timeout";
                break;

            case 481:
                errorCode = "payment_no_go";
                break;
            default:
                errorCode = "unknown";
                break;
        }
        // Every non-success path ends here; most codes carry an empty message and a null field,
        // and the last constructor argument is null for every code in this method.
        return new ErrorState(namespace, errorCode, errorMessage, atgFieldName, null);
    }

    /**
     * Maps a server error code to an error state; returns null for an unrecognised code.
     */
    @Nullable
    public static ErrorState errorStateForErrorCode(@Nullable String errorCode, @Nullable String fieldName, @NonNull String namespace, @Nullable String serverMessage) {
        // The null check has to come before the switch, since switching on a null String throws
        // NullPointerException.
        if (errorCode == null) {
            Logger.e("Validation", "unrecognised error code:" + errorCode);
            return null;
        }
        switch (errorCode) {
            case "INVALID_HAZMAT_SHIP_DESTINATION": {
                // Message priority is the configured text, then the server's message, then the
                // bundled shipping restriction string; the cross-border case below uses the same
                // order with its own Config value.
                String hazmatMessage = Config.getInstance().getHazmatShippingAddressRestrictionErrorMessage();
                String errorMessage = hazmatMessage == null
                        ? serverMessage == null ? Controller.getInstance().getString(R.string.shipping_address_restriction_error) : serverMessage
                        : hazmatMessage;
                return new ErrorState(namespace, "INVALID_HAZMAT_SHIP_DESTINATION", errorMessage, null, null);
            }
            case "INVALID_XBORDER_SHIP_DESTINATION": {
                String crossBorderMessage = Config.getInstance().xBorderShippingAddressShippingRestrictionError();
                String errorMessage = crossBorderMessage == null
                        ? serverMessage == null ? Controller.getInstance().getString(R.string.shipping_address_restriction_error) : serverMessage
                        : crossBorderMessage;
                return new ErrorState(namespace, "INVALID_XBORDER_SHIP_DESTINATION", errorMessage, null, null);
            }
            case "InsufficientStock": {
                // The stock, sold-out and store cases prefer the server's wording and fall back to
                // a bundled string only when serverMessage is null.
                String errorMessage = serverMessage == null ? Controller.getInstance().getString(R.string.error_insufficient_stock) : serverMessage;
                return new ErrorState(namespace, "InsufficientStock", errorMessage, null, null);
            }
            case "ItemLimitedQuantity": {
                String errorMessage = serverMessage == null ? Controller.getInstance().getString(R.string.error_item_limited_quantity) : serverMessage;
                return new ErrorState(namespace, "ItemLimitedQuantity", errorMessage, null, null);
            }
            case "ItemSoldOut": {
                String errorMessage = serverMessage == null ? Controller.getInstance().getString(R.string.error_item_sold_out) : serverMessage;
                return new ErrorState(namespace, "ItemSoldOut", errorMessage, null, null);
            }
            case "ORDR_CONTAINS_DIFF_STORES": {
                String errorMessage = serverMessage == null ? Controller.getInstance().getString(R.string.error_order_contains_different_stores) : serverMessage;
                return new ErrorState(namespace, "ORDR_CONTAINS_DIFF_STORES", errorMessage, null, null);
            }
            case "AFTERPAY_AUTH_TIMEOUT":
                // This case ignores both the namespace argument and serverMessage: it always uses
                // the network namespace and the bundled timeout text.
                return new ErrorState("network", "AFTERPAY_AUTH_TIMEOUT", Controller.getInstance().getString(R.string.error_afterpay_auth_timeout), null, null);
            default:
                // Unknown codes are logged and return null, the same result as a null code, so
                // callers cannot tell the two apart.
                Logger.e("Validation", "unrecognised error code:" + errorCode);
                return null;
        }
    }

    /**
     * This maps from a DAVErrorCode to the name of the field that error relates to, if there is one
     */
    @Nullable
    public static String getFieldNameForDavError(@Nullable ATGAPI.DavErrorCode errorCode) {
        // A null code returns null, the same as an ordinal that has no case below.
        if (errorCode == null) {
            return null;
        }
        // cases are the ordinals of the error code enum
        switch (errorCode.ordinal()) {
            // Because matching is by ordinal, inserting, removing or reordering constants in
            // DavErrorCode shifts every mapping here. Ordinals 3, 15, 35, 36 and 39, and any from
            // 50 up, have no case and give null.
            case 0:
            case 4:
            case 10:
            case 11:
            case 12:
            case 13:
            case 19:
            case 20:
            case 22:
            case 23:
            case 24:
            case 25:
            case 27:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 38:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
            case 47:
            case 48:
                return "address1";
            case 1:
                return "nick_name";
            case 2:
            case 14:
                return "address2";
            case 5:
            case 6:
            case 7:
            case 8:
                return "city";
            case 9:
            case 16:
            case 17:
            case 18:
            case 21:
            case 26:
            case 28:
            case 34:
            case 37:
            case 49:
                return "postal_code";
            default:
                return null;
        }
    }

    /**
     * This maps from a payment form field name to an atg field name
     */
    @Nullable
    private static String mapFormFieldName(@Nullable String namespaceFieldName) {
        if (namespaceFieldName == null) {
            return null;
        }
        // Billing (billTo_) and shipping (shipTo_) variants collapse to the same field name, and
        // both card_accountNumber and card_cardType map to card_number. Matching is exact and
        // case-sensitive, so any other spelling gives null.
        switch (namespaceFieldName) {
            case "billTo_city":
                return "city";
            case "shipTo_city":
                return "city";
            case "billTo_country":
                return "country";
            case "shipTo_country":
                return "country";
            case "billTo_email":
                return "email";
            case "billTo_firstName":
                return "first_name";
            case "shipTo_firstName":
                return "first_name";
            case "billTo_lastName":
                return "last_name";
            case "shipTo_lastName":
                return "last_name";
            case "card_accountNumber":
                return "card_number";
            case "card_cardType":
                return "card_number";
            case "card_cvNumber":
                return "card_verification_value";
            case "card_expirationMonth":
                return "card_expiry_month";
            case "card_expirationYear":
                return "card_expiry_year";
            case "billTo_phoneNumber":
                return "phone";
            case "shipTo_phoneNumber":
                return "phone";
            case "billTo_postalCode":
                return "postal_code";
            case "shipTo_postalCode":
                return "postal_code";
            case "billTo_state":
                return "state";
            case "shipTo_state":
                return "state";
            case "billTo_street1":
                return "address1";
            case "shipTo_street1":
                return "address1";
            case "billTo_street2":
                return "address2";
            case "shipTo_street2":
                return "address2";
            default:
                return null;
        }
    }

    /**
     * This maps from a message extracted from a server-side error to an atg field name
     */
    @Nullable
    public static String getFieldNameForMessage(@Nullable String errorMessage) {
        if (errorMessage == null) {
            return null;
        }
        // Only the message is lowercased, not the keys, so a key holding any uppercase character
        // can never match through contains.
        String lowerCaseErrorMessage = errorMessage.toLowerCase();
        Context context = Controller.getInstance();
        Resources resources = context.getResources();
        // The map is rebuilt on every call from resources and Config. With duplicate keys the
        // later put wins, so a Config postal code match replaces an identical province match or
        // resource string.
        Map<String, String> fieldNameMap = new HashMap<>();
        fieldNameMap.put(resources.getString(R.string.error_message_field_too_small), "nick_name");
        fieldNameMap.put(resources.getString(R.string.error_message_field_too_big), "nick_name");
        fieldNameMap.put(resources.getString(R.string.error_message_postal_code_format_mismatch), "postal_code");
        fieldNameMap.put(resources.getString(R.string.error_message_line2),"address2");
        fieldNameMap.put(resources.getString(R.string.error_message_line1), "address1");
        fieldNameMap.put(resources.getString(R.string.error_message_line1_po_box), "billing_address");
        fieldNameMap.put(resources.getString(R.string.error_message_card_number),"card_number");
        fieldNameMap.put(resources.getString(R.string.error_message_city),"city");
        fieldNameMap.put(resources.getString(R.string.error_message_contact),"contact");
        fieldNameMap.put(resources.getString(R.string.error_message_country),"country");
        fieldNameMap.put(resources.getString(R.string.error_message_email),"email");
        fieldNameMap.put(resources.getString(R.string.error_message_first_name),"first_name");
        fieldNameMap.put(resources.getString(R.string.error_message_item_id),"first_name");
        fieldNameMap.put(resources.getString(R.string.error_message_last_name),"last_name");
        fieldNameMap.put(resources.getString(R.string.error_message_city2),"last_name");
        fieldNameMap.put(resources.getString(R.string.error_message_phone),"phone");
        fieldNameMap.put(resources.getString(R.string.error_message_address), "address1");
        fieldNameMap.put(resources.getString(R.string.error_message_card_holder_name), "card_holder_name");
        fieldNameMap.put(resources.getString(R.string.error_message_card_expiry_month), "card_expiry_month");
        fieldNameMap.put(resources.getString(R.string.error_message_card_description), "card_description");
        fieldNameMap.put(resources.getString(R.string.error_message_card_number2), "card_number");
        fieldNameMap.put(resources.getString(R.string.error_message_password), "password");
        // Both Config lists must be non-null, since a for-each over null throws
        // NullPointerException.
        for (String entry : Config.getInstance().getAtgProvinceMatches()) {
            fieldNameMap.put(entry, "state");
        }
        for (String entry : Config.getInstance().getAtgPostalCodeMatches()) {
            fieldNameMap.put(entry, "postal_code");
        }
        // HashMap iteration order is unspecified, so when the message contains several keys the
        // field returned is whichever matching key the iteration reaches first, not the longest
        // key or the one earliest in the text; a message holding both a city key and a phone key
        // may yield either field.
        for (String entry : fieldNameMap.keySet()) {
            String newFieldName = fieldNameMap.get(entry);
            // A null key from a Config list is skipped here instead of throwing from contains.
            if (entry != null && newFieldName != null) {
                if (lowerCaseErrorMessage.contains(entry)) {
                    return newFieldName;
                }
            }
        }
        // Null is returned when no key occurs anywhere in the lowercased message.
        return null;
    }

    /**
     * Requires at least 8 characters and at least one digit, one lowercase and one uppercase
     * letter; other characters are allowed but count toward nothing. Example: Passw0rd passes,
     * password1 fails for lack of an uppercase letter, and Ab1 fails on length alone without the
     * loop running. A null password throws NullPointerException at the length call.
     */
    public static boolean isStrongPassword(CharSequence password) {
        boolean containsDigit = false;
        boolean containsLowercase = false;
        boolean containsUppercase = false;
        int length = password.length();
        if (length >= 8) {
            // check if at least 1 dig, lower, upper
            for (int i = 0; i < password.length(); i++) {
                char c = password.charAt(i);
                // Each character counts toward one class only, digits first. The Character methods
                // are Unicode-aware, so letters such as é or Ö also satisfy the lowercase and
                // uppercase rules.
                if (Character.isDigit(c))
                    containsDigit = true;
                else if (Character.isLowerCase(c))
                    containsLowercase = true;
                else if (Character.isUpperCase(c))
                    containsUppercase = true;
            }
            // return true if all 3 character types are present
            return containsDigit && containsLowercase && containsUppercase ;
        }
        // Anything shorter than 8 characters is rejected before the character classes are
        // inspected.
        return false;

    }

    /**
     * Turns an internal field name into its localized label for error messages. Names without a
     * case give null, which leaves the message empty in errorStateForResponseCode.
     */
    @Nullable
    private static String getFieldLabel(@NonNull String fieldName) {
        switch (fieldName) {
            case "address1":
                return Controller.getInstance().getString(R.string.field_label_address1);
            case "address2":
                return Controller.getInstance().getString(R.string.field_label_address2);
            case "amount":
                return Controller.getInstance().getString(R.string.field_label_amount);
            case "billing_address":
                return Controller.getInstance().getString(R.string.field_label_billing_address);
            case "card_description":
                return Controller.getInstance().getString(R.string.field_label_card_description);
            case "card_expiry_month":
                return Controller.getInstance().getString(R.string.field_label_card_expiry_month);
            case "card_expiry_year":
                return Controller.getInstance().getString(R.string.field_label_card_expiry_year);
            case "card_holder_name":
                return Controller.getInstance().getString(R.string.field_label_card_holder_name);
            case "card_number":
                return Controller.getInstance().getString(R.string.field_label_card_number);
            case "card_verification_value":
                return Controller.getInstance().getString(R.string.field_label_card_verification_value);
            case "city":
                return Controller.getInstance().getString(R.string.field_label_city);
            case "contact":
                return Controller.getInstance().getString(R.string.field_label_contact);
            case "country":
                return Controller.getInstance().getString(R.string.field_label_country);
            case "coupon_code":
                return Controller.getInstance().getString(R.string.field_label_coupon_code);
            case "current_password":
                return Controller.getInstance().getString(R.string.field_label_current_password);
            case "discount_code":
                return Controller.getInstance().getString(R.string.field_label_discount_code);
            case "email":
                return Controller.getInstance().getString(R.string.field_label_email);
            case "first_name":
                return Controller.getInstance().getString(R.string.field_label_first_name);
            case "gender":
                return Controller.getInstance().getString(R.string.field_label_gender);
            case "last_name":
                return Controller.getInstance().getString(R.string.field_label_last_name);
            case "nick_name":
                return Controller.getInstance().getString(R.string.field_label_nick_name);
            case "password":
                return Controller.getInstance().getString(R.string.field_label_password);
            case "phone":
                return Controller.getInstance().getString(R.string.field_label_phone);
            case "postal_code":
                return Controller.getInstance().getString(R.string.field_label_postal_code);
            case "price":
                return Controller.getInstance().getString(R.string.field_label_price);
            case "quantity":
                return Controller.getInstance().getString(R.string.field_label_quantity);
            case "state":
                return Controller.getInstance().getString(R.string.field_label_state);
            case "verify_password":
                return Controller.getInstance().getString(R.string.field_label_verify_password);
            default:
                return null;
        }
    }


    // *************
    // Address validation
    // *************

    @NonNull
    public static List<ErrorState> validateAddress(@NonNull IProfileAddress profileAddress, boolean addNicknameField, final @NonNull String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // Every failing field is reported at once rather than stopping at the first, and each
        // field contributes at most one error. Missing-field errors are added only when
        // fieldRequired is false; when it is true an empty field passes, while length and pattern
        // errors are reported either way.
        Resources resources = Controller.getInstance().getResources();
        List<ErrorState> validationErrors = new ArrayList<>();

        String nickname = profileAddress.getNickName();
        // The same value feeds both the comparison and the message argument, so the text stays in
        // step with the limit; the nickname is checked only when addNicknameField is true.
        Integer maxNickLength = 40;
        if (addNicknameField) {
            if (nickname == null || nickname.isEmpty()) {
                if (!fieldRequired) {
                    validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_nickname_missing), "nick_name", null));
                }
            } else if (nickname.length() > maxNickLength) {
                if (!fieldRequired) {
                    validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_nickname, maxNickLength), "nick_name", null));
                }
            }
        }
        String firstName = profileAddress.getFirstName();
        // Example: a first name of three spaces is not empty to TextUtils and matches the pattern,
        // but trim leaves nothing, so it is reported as a pattern mismatch rather than as missing.
        if(TextUtils.isEmpty(firstName)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_first_name_missing), "first_name", null));
            }
        } else if (firstName.length() > 40){
            validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_first_name, 40), "first_name", null));
        }else if(!Pattern.matches("^([\\p{L}.'\\- ]{1,40})$", firstName) || firstName.trim().length()==0){
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_first_name), "first_name", null));
        }
        String lastName = profileAddress.getLastName();
        if(TextUtils.isEmpty(lastName)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_last_name_missing), "last_name", null));
            }
        } else if (lastName.length() > 40) {
            validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_last_name, 40), "last_name", null));
        }else if(!Pattern.matches("^([\\p{L}.'\\- ]{1,40})$", lastName)|| lastName.trim().length()==0){
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_last_name), "last_name", null));
        }
        String address1 = profileAddress.getAddressLine1();
        if(TextUtils.isEmpty(address1)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_address_missing), "address1", null));
            }
        } else {
            // address1 has only a 50-character maximum; address2 below is optional, is never
            // reported missing, and has no minimum.
            if (address1.length() > 50) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_characters, 50), "address1", null));
            }
        }
        String address2 = profileAddress.getAddressLine2();
        if (address2 != null) {
            if (address2.length() > 50) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_address2, 50), "address2", null));
            }
        }

        String city = profileAddress.getCity();
        if(TextUtils.isEmpty(city)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_city_missing), "city", null));
            }
        } else {
            // City length must be 3 to 50, so a two-letter value such as NY is reported too small.
            if (city.length() < 3) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_city, 3), "city", null));
            } else if (city.length() > 50) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_city, 50), "city", null));
            }
        }
        String state = profileAddress.getState();
        if(TextUtils.isEmpty(state)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_state_missing), "state", null));
            }
        } else if (state.length() < Config.getInstance().getStateMinLength()) {
            validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_state, Config.getInstance().getStateMinLength()), "state", null));
        }
        String country = profileAddress.getCountryCode();
        if(TextUtils.isEmpty(country)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_country_missing), "country", null));
            }
        } else if (country.length() < 2) {
            validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_country, 2), "country", null));
        }
        String postalCode = profileAddress.getPostalCode();
        // When Config supplies no regex, any non-empty postal code is accepted. Pattern.matches
        // needs the whole code to match, compiles the regex on each call, and throws
        // PatternSyntaxException if the configured regex is malformed.
        String postalCodeRegex = Config.getInstance().getPostalCodeRegex();
        if(TextUtils.isEmpty(postalCode)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_postcode_missing), "postal_code", null));
            }
        } else {
            if (postalCodeRegex != null) {
                if (!Pattern.matches(postalCodeRegex, postalCode)) {
                    validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_postcode), "postal_code", null));
                }
            }
        }
        // The phone number is read from getAddressLine3. Checks run in order minimum length,
        // maximum length, digits only, and only the first failure is reported: if the configured
        // minimum is above 5, the input 12-34 is reported as too small, not as a pattern mismatch.
        String phoneNumber = profileAddress.getAddressLine3();
        if(phoneNumber == null || phoneNumber.isEmpty()) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_phone_missing), "phone", null));
            }
        } else {
            if (phoneNumber.length() < Config.getInstance().getPhoneNumberMinLength()) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_charachters, Config.getInstance().getPhoneNumberMinLength()), "phone", null));
            }
            else if (phoneNumber.length() > Config.getInstance().getPhoneNumberMaxLength()) {
                    validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_phone, Config.getInstance().getPhoneNumberMaxLength()), "phone", null));
            } else if (!Pattern.matches("^[0-9]*$", phoneNumber)) {
                validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_phone), "phone", null));
            }
        }


        // Analytics receives the address itself only when it is a DataObject; otherwise null is
        // passed, but the errors are logged in both cases.
        if(profileAddress instanceof DataObject) {
            AnalyticsService.getInstance().logErrorStates(validationErrors, (DataObject) profileAddress, callingContext);
        } else {
            AnalyticsService.getInstance().logErrorStates(validationErrors, null, callingContext);
        }
        return validationErrors;
    }

    @NonNull
    public static List<ErrorState> validateGiftOptions(@Nullable String senderName, @Nullable String recipientName, @Nullable String message, @NonNull final String namespace) {
        // Errors are collected in the order recipient, sender, message; the two names share
        // validateGiftField's 50-character rule, while the message allows 150.
        final List<ErrorState> errors = new ArrayList<>();
        errors.addAll(validateGiftField(recipientName, "checkout_gift_recipient", namespace));
        errors.addAll(validateGiftField(senderName, "checkout_gift_sender", namespace));
        List<ErrorState> messageErrors = new ArrayList<>();
        // An absent or empty message is valid. The pattern accepts letters, decimal digits,
        // punctuation, currency and math symbols and separators, so a message containing a newline
        // (a control character) or an emoji (an other-symbol character) is rejected.
        if (message != null && !message.isEmpty()) {
            if(message.length() > 150) {
                String errorMessage = Controller.getInstance().getString(R.string.field_too_long_gift_message, 150);
                messageErrors.add(new ErrorState(namespace, "field_too_big", errorMessage, "checkout_gift_message", null));
            }  else if(!Pattern.matches("^[\\p{L}\\p{Nd}\\p{P}\\p{Sc}\\p{Sm}\\p{Z}]*$", message)) {
                // include all Unicode characters we want to allow
                String errorMessage = Controller.getInstance().getString(R.string.gift_option_description_error_message);
                messageErrors.add(new ErrorState(namespace, "field_pattern_mismatch", errorMessage, "checkout_gift_message", null));
            }
        }

        errors.addAll(messageErrors);

        return errors;

    }

    @NonNull
    public static List<ErrorState> validateGiftField(@Nullable String field, @NonNull String fieldName, @NonNull final String namespace) {
        // Null and empty values produce no error, so both gift names are optional. Length is
        // counted in UTF-16 chars, so a character outside the Basic Multilingual Plane counts
        // twice toward the 50.
        final List<ErrorState> errors = new ArrayList<>();
        if (field != null) {
            if (!field.isEmpty()) {
                if (field.length() > 50) {
                    String errorMessage = Controller.getInstance().getString(R.string.field_too_long, 50);
                    errors.add(new ErrorState(namespace, "field_too_big", errorMessage, fieldName, null));
                } else if (!Pattern.matches("^[\\p{L}\\p{Nd}\\p{P}\\p{Sc}\\p{Sm}\\p{Z}]*$", field)) {
                    // include all Unicode characters we want to allow
                    String errorMessage = Controller.getInstance().getString(R.string.gift_option_description_error_message);
                    errors.add(new ErrorState(namespace, "field_pattern_mismatch", errorMessage, fieldName, null));
                }
            }
        }
        return errors;
    }

    // ***********
    // Profile Validation
    // ***********

    /**
     * Validates profile
     *
     * @return a Map
     */

    @NonNull
    public static Map<String, ErrorState> validateAccountFields(@NonNull String email,  @NonNull String firstName, @NonNull String lastName, @NonNull String password, @NonNull String verifyPassword, @NonNull CallingContext callingContext, boolean fieldRequired) {
        // Results are keyed by field name, so each field holds at most one error and a later put
        // for the same key replaces an earlier one.
        Resources resources = Controller.getInstance().getResources();
        Map<String, ErrorState> validationErrors = new HashMap<String, ErrorState>();
        if (TextUtils.isEmpty(email)) {
            if (!fieldRequired) {
                validationErrors.put("email", new ErrorState("ui", "field_missing", resources.getString(R.string.field_invalid_username_missing), "email", null));
            }
        } else {
            if(!isValidEmail(email)) {
                validationErrors.put("email", new ErrorState("ui", "field_missing", resources.getString(R.string.field_invalid_username), "email", null));
            }
        }
        // Names are checked by validateNames in the ui namespace, which also logs those errors to
        // analytics; states without a field are dropped since they have no key.
        List<ErrorState> withNames = validateNames(firstName, lastName, "ui", callingContext, fieldRequired);
        for (ErrorState errorState : withNames) {
            if (errorState.getField() != null) {
                validationErrors.put(errorState.getField(), errorState);
            }
        }

        // With fieldRequired true, an empty password skips the strength check. Otherwise the check
        // runs and getPasswordRequirementsMessage supplies the text: for abc it lists the missing
        // length, uppercase and digit rules.
        if (!fieldRequired || !TextUtils.isEmpty(password)) {
            if (!isStrongPassword(password)) {
                String passwordError = getPasswordRequirementsMessage(password);
                validationErrors.put("password", new ErrorState("ui", "field_invalid", passwordError == null ? "" : passwordError, "password", null));
            }
        }
        if (!fieldRequired || !TextUtils.isEmpty(verifyPassword)) {
            // Compared with equals, so case and whitespace must match exactly, and a mismatch is
            // reported on verify_password rather than on password.
            if (!password.equals(verifyPassword)) {
                validationErrors.put("verify_password", new ErrorState("ui", "fields_mismatch", resources.getString(R.string.field_invalid_password_mismatch), "verify_password", null));
            }
        }

        return validationErrors;
    }


    // ***************
    // Credit Card Validation
    // ***************


    public static @NonNull List<ErrorState> validateCreditCard(@NonNull ICreditCard creditCard, boolean patchMode, boolean strictCardCheck, @NonNull final String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // The checks below go by these getters: the card number is read from getHolderName, the
        // expiry month from getIssuer, the expiry year from getSecurityCode, the holder name from
        // getExpiryDate and the verification value from getCardNumber.
        Resources resources = Controller.getInstance().getResources();
        List<ErrorState> validationErrors = new ArrayList<>();

        // Lengths are counted on the raw string, so spaces count: 4111 1111 1111 1111 is 19
        // characters and just meets the maximum.
        Integer minCardLength = 13;
        Integer maxCardLength = 19;

        // The strict path adds card type detection and the Luhn checksum to the length checks; the
        // same length checks run again unconditionally further down.
        if (strictCardCheck) {
            String accountNumber = creditCard.getHolderName();
            int accountNumberLength = (accountNumber == null) ? 0 : accountNumber.length();

            if (accountNumberLength == 0) {
                if (!fieldRequired) {
                    validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_card_number_missing), "card_number", null));
                }
            } else if (accountNumberLength < minCardLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_characters, minCardLength), "card_number", null));
            } else if (accountNumberLength > maxCardLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_charachters, maxCardLength), "card_number", null));
            } else if (CreditCardType.detectFromNumber(accountNumber) == null) {
                validationErrors.add(new ErrorState(namespace, "field_invalid_card_type", resources.getString(R.string.field_invalid_card_number), "card_number", null));
            } else {
                // Performs mod 10 (luhn algorithm) check on card number

                Resources res = Controller.getInstance().getResources();
                List<ErrorState> accountNumberErrors = new ArrayList<>();
                if (accountNumber == null) {
                    accountNumberErrors.add(new ErrorState(namespace, "field_missing", res.getString(R.string.field_invalid_card_number_missing), "card_number"));
                } else {
                    // Spaces are removed only for the checksum; any other non-digit, such as a
                    // dash, gives a pattern mismatch instead.
                    String cardNumberWithoutSpaces = accountNumber.replace(" ","");
                    if(!TextUtils.isDigitsOnly(cardNumberWithoutSpaces)) {
                        accountNumberErrors.add(new ErrorState(namespace, "field_pattern_mismatch", res.getString(R.string.field_invalid_card_number), "card_number"));
                    } else {
                        int sum = 0;
                        boolean doubleDigit = false;
                        // walk from the last digit, doubling every second one
                        for (int i = cardNumberWithoutSpaces.length() - 1; i >= 0; i--) {
                            int digit = cardNumberWithoutSpaces.charAt(i) - '0';
                            if (doubleDigit) {
                                digit *= 2;
                            }
                            // digit / 10 + digit % 10 adds the two digits of a doubled value, so 7
                            // doubled is 14 and counts as 1 + 4 = 5; undoubled digits are below 10
                            // and pass unchanged. Example: 4111111111111111 gives 8 from the
                            // doubled 4, 2 from each of the other seven doubled ones and 8 from
                            // the eight undoubled ones, 30 in total.
                            sum += digit / 10 + digit % 10;
                            doubleDigit = !doubleDigit;
                        }


                        // Only a sum that is a multiple of 10 passes; changing the last digit of
                        // that example to 2 gives 31 and is reported as field_invalid.
                        if (sum % 10 != 0) {
                            accountNumberErrors.add(new ErrorState(namespace, "field_invalid", res.getString(R.string.field_invalid_card_number_wrong), "card_number"));
                        }
                    }
                }
                // Checksum errors join the main list only after the scan, so the strict path adds
                // at most one card_number error.
                validationErrors.addAll(accountNumberErrors);
            }
        }
        // A null month value (getIssuer) or year value (getSecurityCode) is reported as missing
        // unless fieldRequired is true; an empty string is not null and is not reported here.
        if (creditCard.getIssuer() == null) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_card_expiry_month_missing), "card_expiry_month", null));
            }
        }
        if (creditCard.getSecurityCode() == null) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_card_expiry_year_missing), "card_expiry_year", null));
            }
        }

        String expiryMonthText = creditCard.getIssuer();
        String expiryYearText = creditCard.getSecurityCode();

        Integer expMonth = null;
        Integer expYear = null;
        // Integer.valueOf throws NumberFormatException for null, empty or non-numeric text.
        // Because the month is parsed first, a bad month leaves both values null, while a bad year
        // leaves only the year null; either way the date comparison below is skipped and no format
        // error is added.
        try {
            expMonth = Integer.valueOf(expiryMonthText);
            expYear = Integer.valueOf(expiryYearText);
        } catch (NumberFormatException nfe) {
            Logger.e("Validation", "Missing expiry date.");
        }
        if (expiryMonthText != null && expMonth != null && expiryYearText != null && expYear != null) {
            Calendar now = Calendar.getInstance();
            Integer thisYear = now.get(Calendar.YEAR);
            // The year is compared as a whole number, so a two-digit year such as 27 is below the
            // current four-digit year and is reported as too small.
            if (thisYear > expYear) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_card_expiry_year), "card_expiry_year", null));
            } else if (thisYear.equals(expYear)) {
                // Calendar.MONTH counts from 0, hence the + 1. A card expiring in the current
                // month is still accepted: in April (4), month 4 passes and month 3 is reported.
                Integer thisMonth = now.get(Calendar.MONTH) + 1;
                if (thisMonth > expMonth) {
                    validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_card_expiry_month), "card_expiry_month", null));
                }
            }
        }
        // If present check the format of holderName (Card Owner Name)
        String holderName = creditCard.getExpiryDate();
        // Only ASCII letters and spaces are allowed, so accented letters, hyphens and apostrophes
        // are rejected, unlike the name checks in validateAddress; a value of only spaces fails
        // through the trim test.
        if(TextUtils.isEmpty(holderName)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_name_missing), "card_holder_name", null));
            }
        } else if(holderName!=null && (!Pattern.matches("^[A-Za-z ]+$", holderName) || holderName.trim().length()==0)){
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_name), "card_holder_name", null));
        }
        // This length check runs whether or not strictCardCheck is set, so the number is held to
        // 13 to 19 characters in every mode.
        String number = creditCard.getHolderName();
        int numberLength = (number == null) ? 0 : number.length();
        if (numberLength == 0) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_card_number_missing), "card_number", null));
            }
        } else if (numberLength < minCardLength) {
            validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_characters, minCardLength), "card_number", null));
        } else if (numberLength > maxCardLength) {
            validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_charachters, maxCardLength), "card_number", null));
        }

        // The verification value is checked when patchMode is set or a value is present; with
        // patchMode off an empty value is skipped altogether. Its bounds come from cvvMinLength
        // and cvvMaxLength, with no digit check.
        if (patchMode || !TextUtils.isEmpty(creditCard.getCardNumber())) {
            String cvv = creditCard.getCardNumber();
            int cvvLength = (cvv == null) ? 0 : cvv.length();
            if (cvvLength == 0) {
                if (!fieldRequired) {
                    validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_verification_number_missing), "card_verification_value", null));
                }
            } else if (cvvLength < cvvMinLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_verification_number, cvvMinLength), "card_verification_value", null));
            } else if (cvvLength > cvvMaxLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_verification_number, cvvMaxLength), "card_verification_value", null));
            }
        }
        // As in validateAddress, the card itself reaches analytics only when it is a DataObject.
        if(creditCard instanceof DataObject) {
            AnalyticsService.getInstance().logErrorStates(validationErrors, (DataObject) creditCard, callingContext);
        } else {
            AnalyticsService.getInstance().logErrorStates(validationErrors, null, callingContext);
        }
        return validationErrors;
    }

    /**
     * @param email String email address
     * @return boolean indicating if this is a valid email address
     */
    public static boolean isValidEmail(@NonNull String email) {
        // matches() requires the whole string to fit emailPattern, so leading or trailing spaces
        // make an address invalid.
        Pattern pattern = emailPattern;
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    // ************
    // Gift Card Validation
    // ************

    public static @NonNull List<ErrorState> validateGiftCard(@NonNull IGiftCard giftCard, final @NonNull String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // The card's balance is passed where collectGiftCardErrors expects the verification code,
        // and fieldRequired becomes its fuzzyChecking flag.
        List<ErrorState> validationErrors = collectGiftCardErrors(giftCard.getCode(), giftCard.getBalance(), namespace, fieldRequired);
        // The cast requires giftCard to be a DataObject; any other implementation throws
        // ClassCastException here.
        AnalyticsService.getInstance().logErrorStates(validationErrors, (DataObject) giftCard, callingContext);
        return validationErrors;
    }

    public static @NonNull List<ErrorState> validateGiftCardNumber(@Nullable String cardNumber, @Nullable String cvc, final @NonNull String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // Same checks as validateGiftCard applied to raw input; analytics receives no data object.
        List<ErrorState> validationErrors = collectGiftCardErrors(cardNumber, cvc, namespace, fieldRequired);

        AnalyticsService.getInstance().logErrorStates(validationErrors, null, callingContext);

        return validationErrors;
    }
    @NonNull
    private static List<ErrorState> collectGiftCardErrors( @Nullable String cardNumber, @Nullable String cvc, final @NonNull String namespace, boolean fuzzyChecking) {
        // fuzzyChecking only suppresses missing-field errors; lengths and digits are checked
        // regardless. The number must be 19 to 21 characters, all digits: 20 digits pass, 18 are
        // too small, and 19 characters containing a space fail the digit test.
        Resources resources = Controller.getInstance().getResources();
        List<ErrorState> validationErrors = new ArrayList<>();
        int numberLength = (cardNumber != null) ? cardNumber.length() : 0;
        if (numberLength == 0) {
            if (!fuzzyChecking) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_card_number_missing), "card_number", null));
            }
        } else if (numberLength < 19) {
            validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_characters, 19), "card_number", null));
        } else if (numberLength > 21) {
            validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_charachters, 21), "card_number", null));
        } else if (!TextUtils.isDigitsOnly(cardNumber)) {
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", resources.getString(R.string.field_invalid_gift_card_number), "card_number", null));
        }
        // A null cvc skips these checks entirely, while an empty one is reported missing unless
        // fuzzyChecking is set; otherwise it must be 3 to 20 characters, with no digit check.
        if (cvc != null) {
            int cvcLength = cvc.length();
            if (cvcLength == 0) {
                if (!fuzzyChecking) {
                    validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_gift_card_verification_number_missing), "card_verification_value", null));
                }
            } else if (cvcLength < 3) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_gift_card_verification_number, 3), "card_verification_value", null));
            } else if (cvcLength > 20) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_gift_card_verification_number, 20), "card_verification_value", null));
            }
        }

        return validationErrors;
    }

    // ************
    // Login Validation
    // ************

    /**
     * Validates login value
     *
     * @return a Map
     */
    @NonNull
    public static Map validateLoginFields(@NonNull String email, @NonNull String password, boolean fieldRequired) {
        // Only emptiness is checked for the password, not strength; the email rules match
        // validateAccountFields, and nothing is logged to analytics here.
        Resources resources = Controller.getInstance().getResources();
        Map<String, ErrorState> validationErrors = new HashMap<String, ErrorState>();
        if (TextUtils.isEmpty(email)) {
            if (!fieldRequired) {
                validationErrors.put("email", new ErrorState("ui", "field_missing", resources.getString(R.string.field_invalid_username_missing), "email", null));
            }
        } else {
            if(!isValidEmail(email)) {
                validationErrors.put("email", new ErrorState("ui", "field_missing", resources.getString(R.string.field_invalid_username), "email", null));
            }
        }
        if (TextUtils.isEmpty(password)) {
            if (!fieldRequired) {
                validationErrors.put("password", new ErrorState("ui", "field_invalid", resources.getString(R.string.field_invalid_password_missing), "password", null));
            }
        }
        return validationErrors;
    }

    @NonNull
    public static List<ErrorState> validateNames(@Nullable String firstName, @Nullable String lastName, final @NonNull String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // Null or whitespace-only names count as missing here, so with fieldRequired true a blank
        // name passes, whereas validateAddress reports a whitespace-only name as a pattern
        // mismatch.
        List<ErrorState> validationErrors = new ArrayList<>();
        Integer maxNameLength = 40;
        if (firstName == null||firstName.trim().isEmpty()) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", Controller.getInstance().getString(R.string.field_invalid_first_name_missing), "first_name", null));
            }
        }  else if (firstName.length() > maxNameLength){
            // The 40-character limit also appears inside the pattern, so a name passing this check
            // can still fail the pattern only on its characters.
            validationErrors.add(new ErrorState(namespace, "field_too_big", Controller.getInstance().getString(R.string.field_too_big_first_name, maxNameLength), "first_name", null));
        } else if(!Pattern.matches("^([\\p{L}.'\\- ]{1,40})$", firstName) || firstName.trim().length()==0){
            // Same character set as validateAddress: letters of any script, dot, apostrophe,
            // hyphen and space.
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", Controller.getInstance().getString(R.string.field_invalid_first_name), "first_name", null));
        }
        if (lastName == null||lastName.trim().isEmpty()) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", Controller.getInstance().getString(R.string.field_invalid_last_name_missing), "last_name", null));
            }
        }  else if (lastName.length() > maxNameLength) {
            validationErrors.add(new ErrorState(namespace, "field_too_big", Controller.getInstance().getString(R.string.field_too_big_last_name, maxNameLength), "last_name", null));
        }else if(!Pattern.matches("^([\\p{L}.'\\- ]{1,40})$", lastName)|| lastName.trim().length()==0){
            validationErrors.add(new ErrorState(namespace, "field_pattern_mismatch", Controller.getInstance().getString(R.string.field_invalid_last_name), "last_name", null));
        }
        // Errors are logged with no data object, including when called from validateAccountFields.
        AnalyticsService.getInstance().logErrorStates(validationErrors, null, callingContext);
        return validationErrors;
    }

    /**
     * Applies the same rules as isStrongPassword to four optional hint views; any view passed as
     * null is skipped, and a null password is treated as empty, so every indicator shows the
     * invalid icon.
     */
    public static void updatePasswordHints(@Nullable CharSequence password, @Nullable TextView minLength, @Nullable TextView includesLowercase, @Nullable TextView includesUppercase, @Nullable TextView includesDigit, boolean forceEvaluate) {
        boolean isMinLength = false;
        boolean includesDigitValue = false;
        boolean includesLowercaseValue = false;
        boolean includesUppercaseValue = false;
        int length = password == null? 0: password.length();
        if (length >= 8) {
            isMinLength = true;
        }
        // check if at least 1 dig, lower and upper are present
        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c))
                includesDigitValue = true;
            else if (Character.isLowerCase(c))
                includesLowercaseValue = true;
            else if (Character.isUpperCase(c))
                includesUppercaseValue = true;
        }
        // redraw to mark the indicators as valid or otherwise
        Context context = Controller.getInstance().getApplicationContext();
        Resources resources = context.getResources();
        Resources.Theme theme = context.getTheme();
        // Both drawables are loaded once per call, so the identity comparison iconToUse ==
        // indicatorInvalid below reliably tells which icon was chosen.
        Drawable indicatorValid = resources.getDrawable(R.drawable.ic_done_green_16dp,theme);
        Drawable indicatorInvalid = resources.getDrawable(R.drawable.ic_close_red_16dp,theme);
        int textColor =  resources.getColor(R.color.textInputColor, theme);
        int redColor = resources.getColor(R.color.red, theme);
        if (minLength != null) {
            Drawable iconToUse = indicatorInvalid;
            if (isMinLength) {
                iconToUse = indicatorValid;
            }
            minLength.setCompoundDrawablesWithIntrinsicBounds(iconToUse, null, null, null);
            // Text turns red only when forceEvaluate is true and the rule fails; otherwise the
            // normal input colour is kept, even for a failing rule, and only the icon shows the
            // result.
            minLength.setTextColor(forceEvaluate ? ((iconToUse == indicatorInvalid) ? redColor : textColor) : textColor);
        }
        if (includesLowercase != null) {
            Drawable iconToUse = indicatorInvalid;
            if (includesLowercaseValue) {
                iconToUse = indicatorValid;
            }
            includesLowercase.setCompoundDrawablesWithIntrinsicBounds(iconToUse, null, null, null);
            includesLowercase.setTextColor(forceEvaluate ? ((iconToUse == indicatorInvalid) ? redColor : textColor) : textColor);
        }
        if (includesUppercase != null) {
            Drawable iconToUse = indicatorInvalid;
            if (includesUppercaseValue) {
                iconToUse = indicatorValid;
            }
            includesUppercase.setCompoundDrawablesWithIntrinsicBounds(iconToUse, null, null, null);
            includesUppercase.setTextColor(forceEvaluate ? ((iconToUse == indicatorInvalid) ? redColor : textColor) : textColor);
        }
        if (includesDigit != null) {
            Drawable iconToUse = indicatorInvalid;
            if (includesDigitValue) {
                iconToUse = indicatorValid;
            }
            includesDigit.setCompoundDrawablesWithIntrinsicBounds(iconToUse, null, null, null);
            includesDigit.setTextColor(forceEvaluate ? ((iconToUse == indicatorInvalid) ? redColor : textColor) : textColor);
        }
    }

    /**
     * Returns a comma-separated list of unmet rules, or null when all are met. Example: abc lacks
     * length, uppercase and digit, so the min-length, uppercase and digit texts are joined by
     * commas.
     */
    @Nullable
    public static String getPasswordRequirementsMessage(@Nullable String password) {
        Context context = Controller.getInstance();
        StringBuilder builder = new StringBuilder();

        // Returning before the scan gives empty input a single message instead of every rule.
        if(TextUtils.isEmpty(password)) {
            return context.getString(R.string.field_invalid_password_missing);
        }

        boolean isMinLength = false;
        boolean includesDigit = false;
        boolean includesLowercase = false;
        boolean includesUppercase = false;

        int length = password.length();
        if (length >= 8) {
            isMinLength = true;
        }
        // check if at least 1 dig, lower and upper are present
        for (int i = 0; i < length; i++) {
            char c = password.charAt(i);
            if (Character.isDigit(c))
                includesDigit = true;
            else if (Character.isLowerCase(c))
                includesLowercase = true;
            else if (Character.isUpperCase(c))
                includesUppercase = true;
        }
        if (!isMinLength) {
            builder.append(context.getString(R.string.password_min_length));
        }
        // Without any letter a single combined case message is used; otherwise at most one of the
        // lowercase or uppercase messages is added.
        if(!includesUppercase && !includesLowercase) {
            if (builder.length()>0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.password_includes_lower_and_upper));
        }else
        if (!includesLowercase) {
            if (builder.length()>0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.password_includes_lower));
        }else
        if (!includesUppercase) {
            if (builder.length()>0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.password_includes_upper));
        }
        // The digit rule is checked separately from the case rules, so its text can follow either
        // case message.
        if (!includesDigit) {
            if (builder.length()>0) {
                builder.append(", ");
            }
            builder.append(context.getString(R.string.password_includes_digit));
        }

        String result = builder.toString();
        // An empty builder means every rule passed, reported as null rather than an empty string.
        if (result.length() == 0) {
            return null;
        } else {
            // long messages are rebuilt from the shorter strings
            if(result.length() > 50){
                // The rebuild repeats the same scan and only swaps each text for its shorter
                // counterpart, so the same rules appear in the same order; the result is returned
                // even if it still exceeds 50 characters.
                context = Controller.getInstance();
                builder = new StringBuilder();
                if(TextUtils.isEmpty(password)) {
                    return context.getString(R.string.field_invalid_password_missing);
                }

                 isMinLength = false;
                 includesDigit = false;
                 includesLowercase = false;
                 includesUppercase = false;

                length = password.length();
                if (length >= 8) {
                    isMinLength = true;
                }
                // check if at least 1 dig, lower and upper are present
                for (int i = 0; i < length; i++) {
                    char c = password.charAt(i);
                    if (Character.isDigit(c))
                        includesDigit = true;
                    else if (Character.isLowerCase(c))
                        includesLowercase = true;
                    else if (Character.isUpperCase(c))
                        includesUppercase = true;
                }
                if (!isMinLength) {
                    builder.append(context.getString(R.string.password_min));
                }
                if(!includesUppercase && !includesLowercase) {
                    if (builder.length()>0) {
                        builder.append(", ");
                    }
                    builder.append(context.getString(R.string.password_include_case));
                }else
                if (!includesLowercase) {
                    if (builder.length()>0) {
                        builder.append(", ");
                    }
                    builder.append(context.getString(R.string.password_include_lower));
                }else
                if (!includesUppercase) {
                    if (builder.length()>0) {
                        builder.append(", ");
                    }
                    builder.append(context.getString(R.string.password_include_upper));
                }
                if (!includesDigit) {
                    if (builder.length()>0) {
                        builder.append(", ");
                    }
                    builder.append(context.getString(R.string.password_include_digit));
                }

                result = builder.toString();
                if (result.length() == 0) {
                    return null;
                }
            }
            return result;
        }
    }

    @NonNull
    public static List<ErrorState> validateCvv(@NonNull String cvv, @Nullable ICreditCard creditCard, final @NonNull String namespace, @Nullable CallingContext callingContext, boolean fieldRequired) {
        // Bounds are cvvMinLength and cvvMaxLength from Config, with no digit check; an empty cvv
        // is reported missing only when fieldRequired is false.
        Resources resources = Controller.getInstance().getResources();
        List<ErrorState> validationErrors = new ArrayList<>();
        if (TextUtils.isEmpty(cvv)) {
            if (!fieldRequired) {
                validationErrors.add(new ErrorState(namespace, "field_missing", resources.getString(R.string.field_invalid_verification_number_missing), "card_verification_value", null));
            }
         } else {
            if (cvv.length() < cvvMinLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_small", resources.getString(R.string.field_too_small_verification_number, cvvMinLength), "card_verification_value", null));
            } else if (cvv.length() > cvvMaxLength) {
                validationErrors.add(new ErrorState(namespace, "field_too_big", resources.getString(R.string.field_too_big_verification_number, cvvMaxLength), "card_verification_value", null));
            }
        }
        // Analytics is logged only when a card is given, and that card must be a DataObject or the
        // cast throws ClassCastException.
        if (creditCard != null) {
            AnalyticsService.getInstance().logErrorStates(validationErrors, (DataObject) creditCard, callingContext);
        }
        return validationErrors;
    }
}
