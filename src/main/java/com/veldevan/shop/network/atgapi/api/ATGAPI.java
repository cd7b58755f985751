/*
 * Static helpers shared by the API request code. They turn raw HTTP response bodies into JSON and
 * report failures through the supplied AuthAction. They map server error strings onto enums,
 * reduce an order's per-item errors to one user-facing AppError, and write a shipping address into
 * a request's post params. They also normalise phone numbers and match postal codes against masks.
 * Nothing here holds state of its own; the phone helpers read the international flag from the
 * Config singleton, and user-facing text comes from the Controller singleton's string resources.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.shop.R;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.network.AuthAction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ATGAPI {

    public static class CookieName {
    }

    public static class Field {

    }

    /**
     * ATG API DAV error codes
     */
    public enum DavErrorCode {
        addressMatchNotFound("DAVAddressMatchNotFound"),
        addressNickNameInvalid("AddressNickNameInvalid"),
        aptNoNotFound("DAVAptNoNotFound"),
        defaultMsg("DAVDefaultMsg"),
        houseNumberNotFoundForSpecifiedStreet("DAVHouseNumberNotFoundForSpecifiedStreet"),
        incorrectCity("DAVIncorrectCity"),
        incorrectCityNoZIPCode("DAVIncorrectCityNoZIPCode"),
        incorrectCityStateZIPCode("DAVIncorrectCityStateZIPCode"),
        incorrectCityZIPCode("DAVIncorrectCityZIPCode"),
        incorrectZIPCode("DAVIncorrectZIPCode"),
        incorrectZIPCodeNoMatchAddr("DAVIncorrectZIPCodeNoMatchAddr"),
        invalidData("DAVInvalidData"),
        invalidDirectionInfo("DAVInvalidDirectionInfo"),
        invalidHouseNoRange("DAVInvalidHouseNoRange"),
        invalidLine2("DAVInvalidLine2"),
        invalidLocality("DAVInvalidLocality"),
        invalidPostalCode("DAVInvaliudPostalCode"),
        invalidPostalCodeLocality("DAVInvalidPostalCodeLocality"),
        invalidPostalCodePreventLocality("DAVInvalidPostalCodePreventLocality"),
        invalidPrimaryRange("DAVInvalidPrimaryRange"),
        invalidPrimaryStreet("DavInvalidPrimaryStreet"),
        localityNFInvalidPostalCode("DAVLocalityNFInvalidPostalCode"),
        missingHouseNoRange("DAVMissingHoudNoRange"),
        missingPrimaryRange("DAVMissingPrimaryRange"),
        missingPrimaryStDirectionInfo("DavMissingPrimaryStDirectionInfo"),
        multipleAddressMatch("DAVMultipleAddressMatch"),
        multiplePostalCode("DAVMultiplePostalCode"),
        multipleStreetName("DAVMultipleStreetName"),
        noCityIncorrectZIPCode("DAVNoCityIncorrectZIPCode"),
        notExistAddr("DAVNotExistAddr"),
        notFoundPrimaryAddrLine("DAVNotFoundPrimaryAddrLine"),
        notFoundStreet("DAVNotFoundStreet"),
        oneAddrNS("DAVOneAddrNS"),
        poOutOfRange("DAVPOOutOfRange"),
        postalCodeNFInvalidLocality("DAVPostalCodeNFInvalidLocality"),
        requestContainsInvalidData("DAVRequestContainsInvalidData"),
        requiredPredirectional("DAVRequiredPredirectional"),
        statePostalNF("DAVStatePostalNF"),
        stNameNotFoundForZipProvided("DAVStNameNotFoundForZipProvided"),
        unabletoConnect("DAVUnabletoConnect"),
        undeliverableAddr("DAVUndeliverableAddr"),
        undeliverableAddress("DAVUndeliverableAddress"),
        unspecifiedAddress("DAVUnspecifiedAddress"),
        unsuitableAddr("DAVUnsuitableAddr"),
        verifyAddressCorrection("DAVVerifyAddressCorrection"),
        verifyMultipleAddressMatch("DAVVerifyMultipleAddressMatch"),
        wrongPostdirectional("DAVWrongPostdirectional"),
        wrongStreetTypeSuffix("DAVWrongStreetTypeSuffix"),
        wrongStreetTypeSuffixPrePostdirectional("DAVWrongStreetTypeSuffixPrePostdirectional"),
        zipNotFound("DAVZipNotFound");

        /**
         * The exact string the server sends. fromRawValue compares against it case-sensitively, so
         * the constant's Java name plays no part in matching.
         */
        @NonNull private final String mRawValue;

        DavErrorCode(@NonNull String rawValue) {
            mRawValue = rawValue;
        }

        /**
         * Scans every constant in turn. A null or unrecognised string returns null, unlike
         * ErrorCode.fromRawValue, which falls back to unknown; callers must null-check the result.
         */
        public static DavErrorCode fromRawValue(@Nullable String rawValue) {
            for (DavErrorCode errorCode: DavErrorCode.values()) {
                if (Objects.equals(rawValue, errorCode.mRawValue))
                    return errorCode;
            }
            return null;
        }
    }

    /**
     * ATG API error codes
     */
    public enum ErrorCode {
        addressNickNameInvalid("AddressNickNameInvalid"),
        afterpayAuthTimeout("AFTERPAY_AUTH_TIMEOUT"),
        alreadyLoggedIn("alreadyLoggedIn"),
        authCheckoutSessionExpired("authCheckoutSessionExpired"),
        availableShippingMethodError("AVL_SHIP_MTHD_ERROR"),
        couponDoesNotQualify("couponNotApplied"), // Indicates a coupon was NOT successfully applied
        couponInvalid("CouponInvalid"),
        discountTypeInvalid("DiscountTypeInvalid"),
        errorClaimingCoupon("errorClaimingCoupon"),
        errorClaimingCouponNonWeb("errorClaimingCouponNonWeb"),
        errorClaimingCouponWeb("errorClaimingCouponWeb"),
        errorGiftCardExists("errorGiftCardExists"),
        errorRemovingItemFromOrder("errorRemovingItemFromOrder"),
        gcAlreadyApplied("GiftCardAlreadyApplied"),
        gcItemMaximumQuantity("GCItemMaximumQuantity"),
        hazmatShippingAddressRestriction("INVALID_HAZMAT_SHIP_DESTINATION"),
        insufficientStock("InsufficientStock"),
        invalidGCNumber("InvalidGCNumber"),
        invalidGiftCardAdd("invalidGiftCardAdd"),
        itemLimitedQuantity("ItemLimitedQuantity"),
        itemMaximumQuantity("ItemMaximumQuantity"),
        itemMaximumQuantityDynamic("ItemMaximumQuantityDynamic"),
        itemSoldOut("ItemSoldOut"),
        loginDenied("login_denied"),
        noCouponApplied("NoCouponApplied"),
        noMatchingOrderInStore("NoMatchingOrderInStore"),
        notAcceptable("Not Acceptable"),
        remWishlistErrMsg("REMWishlistErrMSG"),
        ruralAddressError("ruralAddressError"),
        shippingMethodInvalid("ShippingMethodInvalid"),
        shoppingBagEmpty("ShoppingBagEmpty"),
        skuProductDoesNotMatch("skuProductDoesNotMatch"),
        unknown("unknown"),
        wishlistErrMsg("WishlistErrMSG"),
        xBorderShippingAddressRestriction("INVALID_XBORDER_SHIP_DESTINATION"),;

        @NonNull private final String mRawValue;

        ErrorCode(@NonNull String rawValue) {
            mRawValue = rawValue;
        }

        @NonNull
        public String getRawValue() {
            return mRawValue;
        }

        /**
         * Never returns null, because a null or unrecognised raw value maps to unknown. Callers
         * can switch on the result directly.
         */
        @NonNull
        public static ErrorCode fromRawValue(@Nullable String rawValue) {
            for (ErrorCode errorCode: values()) {
                if (Objects.equals(rawValue, errorCode.mRawValue))
                    return errorCode;
            }
            return unknown;
        }

    }

    /**
     * Parses the response body as a JSON array. A null result means the action has already been
     * failed, either for an empty body or for invalid JSON, so the caller only needs to stop.
     */
    @Nullable
    static JSONArray parseJsonArray(@NonNull HttpRequest request, @NonNull AuthAction action) {
        String jsonString = request.getResponseString();

        if (jsonString == null || jsonString.length() == 0) {
            action.failWithError(new AppError(action.getSessionKey(), "empty_api_response", request));
            return null;
        }

        try {
            return new JSONArray(jsonString);
        } catch (JSONException e) {
            // The parser's localized exception message is carried along as the error detail.
            action.failWithError(new AppError(action.getSessionKey(), null, "cant_parse_json_response", e.getLocalizedMessage(), request));
            return null;
        }
    }

    /**
     * Parses the response body as a JSON object. Unlike parseJsonArray, it detects failure by a
     * null from JsonUtil.parseJSONObject rather than by catching an exception.
     */
    @Nullable
    public static JSONObject parseJsonObject(@NonNull HttpRequest request, @NonNull AuthAction action) {
        JSONObject json;
        String jsonString = request.getResponseString();

        if (jsonString == null || jsonString.length() == 0) {
            action.failWithError(new AppError(action.getSessionKey(), "empty_api_response", request));
            return null;
        }

        json = JsonUtil.parseJSONObject(jsonString);
        if (json == null) {
            String errorMessage = "";
            String body = request.getResponseString();
            // A body containing "<html" gets the error_atg_down message. Any other unparsable body
            // leaves the message empty.
            if (body != null && body.contains("<html")) {
                errorMessage = Controller.getInstance().getString(R.string.error_atg_down);
            }
            action.failWithError(new AppError(errorMessage, null, "cant_parse_json_response", null, request));
            return null;
        }
        return json;
    }

    /**
     * Returns the text after the last underscore, e.g. "ship_method_ground" gives "ground". A
     * value with no underscore comes back whole, and "abc_" gives "abc" because split drops
     * trailing empty strings.
     */
    @Nullable
    public static String getLastSegment(@Nullable String value) {
        if (value == null) {
            return null;
        }

        String[] segments = value.split("_");
        return segments[segments.length - 1];
    }

    /**
     * Returns null when the bag may proceed, otherwise one AppError describing the
     * highest-priority problem. An empty item list always yields empty_bag. Per-item errors are
     * only examined when the order reports a flagged item.
     */
    @Nullable
    public static AppError validateOrderItems(@Nullable Order order) {
        List<OrderItem> orderItems = order.findAllItems();
        if (orderItems.size() == 0) {
            return new AppError(Controller.getInstance().getString(R.string.bag_error_empty), "empty_bag");
        }
        if (!order.hasFlaggedItem()) {
            return null;
        }

        List<OrderItem> soldOutItems = new ArrayList<>();
        List<OrderItem> limitItems = new ArrayList<>();
        List<OrderItem> notBopisItems = new ArrayList<>();
        List<OrderItem> conflictingBopisItems = new ArrayList<>();
        List<OrderItem> membershipItems = new ArrayList<>();
        // An item with several error codes can land in several lists. Codes not named in the
        // switch are ignored.
        for (OrderItem orderItem : orderItems) {
            for (ErrorState err : orderItem.getErrors()) {
                switch (err.getCode()) {
                    case "out_of_stock":
                        soldOutItems.add(orderItem);
                        break;
                    case "item_limit_reached":
                    case "ItemLimitedQuantity":
                        limitItems.add(orderItem);
                        break;
                    case "item_not_bopisable":
                        notBopisItems.add(orderItem);
                        break;
                    case "conflicting_bopis_store":
                    case "ORDR_CONTAINS_DIFF_STORES":
                        conflictingBopisItems.add(orderItem);
                        break;
                    case "already_a_member":
                        membershipItems.add(orderItem);
                        break;
                }
            }
        }

        String errorMessage;
        String errorCode;

        // Only the first nonempty category is reported, in this order: sold out, limit reached,
        // not bopisable, conflicting stores, already a member. Sold-out, limit and membership use
        // the plural message for two or more items, and the item's name (or a fallback name) for
        // exactly one.
        if (soldOutItems.size() > 1) {
            errorMessage = Controller.getInstance().getString(R.string.bag_error_sold_out_multiple);
            errorCode = "sold_out";
        } else if (soldOutItems.size() > 0) {
            // A null item name falls back to the generic item name, so the formatted message never
            // shows "null".
            String soldOutItemName = (soldOutItems.get(0).getName() != null) ? soldOutItems.get(0).getName() : Controller.getInstance().getString(R.string.bag_error_item_fallback_name);
            errorMessage = String.format(Locale.getDefault(),
                    Controller.getInstance().getString(R.string.bag_error_sold_out_single), soldOutItemName);
            errorCode = "sold_out";

        } else if (limitItems.size() > 1) {
            errorMessage = Controller.getInstance().getString(R.string.bag_error_limit_multiple);
            errorCode = "limit_reached";

        } else if (limitItems.size() > 0) {
            String limitItemName = (limitItems.get(0).getName() != null) ? limitItems.get(0).getName() : Controller.getInstance().getString(R.string.bag_error_item_fallback_name);
            errorMessage = String.format(Locale.getDefault(),
                    Controller.getInstance().getString(R.string.bag_error_limit_single), limitItemName);
            errorCode = "limit_reached";

        } else if (notBopisItems.size() > 0) {
            errorMessage = Controller.getInstance().getString(R.string.bopis_error_item_not_eligible);
            errorCode = "bopis_limit_reached";

        } else if (conflictingBopisItems.size() > 0) {
            errorMessage = Controller.getInstance().getString(R.string.bopis_error_conflicting_stores);
            errorCode = "bopis_conflicting_stores";

        } else if (membershipItems.size() > 1) {
            errorMessage = Controller.getInstance().getString(R.string.already_a_member_multiple);
            errorCode = "already_a_member";

        } else if (membershipItems.size() > 0) {
            String itemName = (membershipItems.get(0).getName() != null) ? membershipItems.get(0).getName() : Controller.getInstance().getString(R.string.bag_error_item_fallback_name);
            errorMessage = Controller.getInstance().getString(R.string.already_a_member_single, itemName);
            errorCode = "already_a_member";

        } else {
            errorMessage = Controller.getInstance().getString(R.string.bag_error_unknown);
            errorCode = "unknown";
        }
        return new AppError(errorMessage, errorCode);
    }

    /**
     * isError is true for any result other than the exact string "success", including a missing
     * result. HTML is stripped from the error text before it is stored.
     */
    public static AtgApiErrorStatus parseErrorStatus(@NonNull JSONObject jsonResponse) {
        boolean isError = !Objects.equals(
                JsonUtil.getString(jsonResponse, "result"),
                "success");
        String errorMessage = StringUtil.stripHtml(JsonUtil.getString(jsonResponse, "error"));
        String errorCodeRawValue = JsonUtil.getString(jsonResponse, "errorCode");
        if (errorCodeRawValue != null) {
            return new AtgApiErrorStatus(isError, ErrorCode.fromRawValue(errorCodeRawValue), errorMessage);

        } else {
            // When errorCode is absent, the status is still built with unknown. The warning is
            // logged only when there is nonempty error text to report.
            if (!TextUtils.isEmpty(errorMessage))
                Logger.w(ATGAPI.class.getSimpleName(), "Found ATG errorMessage without corresponding errorCode: " + errorMessage);
            return new AtgApiErrorStatus(isError, ErrorCode.unknown, errorMessage);
        }
    }

    /**
     * Writes the given address into the shipping post params of the request.
     * The full name is split at the first space into first and last name.
     */
    static void populateShipAddress(@Nullable final UserAddress address, @NonNull HttpRequest request, boolean includePartialShipInfoParam) {
        if (address == null) {
            return;
        }

        String firstName = "";
        String lastName = "";

        // The name splits at the first space only, e.g. "Ana Maria Lopez" gives first "Ana" and
        // last "Maria Lopez". A name with no space goes entirely into the first name, leaving the
        // last name empty.
        if (!TextUtils.isEmpty(address.getName())) {
            firstName = address.getName();
            if (firstName.contains(" ")) {
                String[] s = address.getName().split(" ", 2);
                firstName = s[0];
                lastName = s[1];
            }
        }

        // Index 0 holds the local number and index 1 the area code, which is null when none was
        // split off.
        String[] phoneNumbers = splitPhoneNumber(address.getPhoneNumber());

        // setPostParam takes the value first and the parameter name second.
        request.setPostParam(phoneNumbers[0], "shipPhoneNumber");
        request.setPostParam(phoneNumbers[1], "shipAreaCode");
        request.setPostParam(firstName, "shipFirstName");
        request.setPostParam(lastName, "shipLastName");
        request.setPostParam(address.getAddress1(), "shipAddress1");
        request.setPostParam(address.getAddress2(), "shipAddress2");
        request.setPostParam(address.getLocality(), "shipCity");
        // State and country are uppercased when present, e.g. "ca" becomes "CA"; a null is passed
        // through as null.
        request.setPostParam(address.getAdministrativeArea() != null ? address.getAdministrativeArea().toUpperCase() : null, "shipState");
        request.setPostParam(address.getPostalCode(), "shipPostalCode");
        request.setPostParam(address.getEmailAddress(), "shipEmail");
        request.setPostParam(address.getCountryCode() != null ? address.getCountryCode().toUpperCase() : null, "shipCountry");

        // isPartialShipInfo is "true" only when address1 is non-null, postal code, state and city
        // are all nonempty, and at least one of name, address1 or phone is empty. For example, a
        // full city/state/zip with no phone number sends "true"; otherwise "false" is sent.
        if (includePartialShipInfoParam) {
            boolean isParamSet = false;
            if (address.getAddress1() != null) {
                boolean hasAllBillingAddressKeyValues = (!TextUtils.isEmpty(address.getPostalCode()) && !TextUtils.isEmpty(address.getAdministrativeArea()) && !TextUtils.isEmpty(address.getLocality()));
                boolean hasAllShippingAddressKeyValues = (!TextUtils.isEmpty(address.getName()) && !TextUtils.isEmpty(address.getAddress1()) && !TextUtils.isEmpty(address.getPhoneNumber()));
                isParamSet = (hasAllBillingAddressKeyValues && !hasAllShippingAddressKeyValues);
            }
            request.setPostParam((isParamSet ? "true" : "false"), "isPartialShipInfo");
        }

    }

    /**
     * Returns the phone digits with the area code applied, unless the number already begins with
     * it. A null area code returns phoneNumber untouched, without stripping non-digits.
     */
    @Nullable
    public static String resolvePhoneNumber(@Nullable String areaCode, @Nullable String phoneNumber) {
        if (areaCode == null) {
            return phoneNumber;
        }

        String strippedCode = areaCode.replaceAll("[^0-9]", "");
        if (strippedCode == null) {
            return phoneNumber;
        }

        // Only digits survive, e.g. "212-555-0100" becomes "2125550100".
        phoneNumber = phoneNumber != null ? phoneNumber.replaceAll("[^0-9]", "") : null;
        if (phoneNumber == null) {
            return null;
        }

        // In international mode the length check is skipped. The area code is combined with the
        // number unless the code is exactly "555".
        if (Config.getInstance().getAtgApiIsInternational()) {
            if ("555".equals(strippedCode)) {
                return phoneNumber;
            }
            return TextUtils2.concatTwoStrings(strippedCode, phoneNumber);
        }

        // Example: area "(212)" strips to "212". Phone "2125550100" has 10 digits starting with
        // 212, so it is returned as is. Phone "5550100" is too short, so it is combined with
        // "212".
        if (phoneNumber.length() >= 10 && phoneNumber.startsWith(strippedCode)) {
            return phoneNumber;

        } else {
            return TextUtils2.concatTwoStrings(strippedCode, phoneNumber);
        }
    }

    /**
     * Split a phone number into [0] phone number and [1] area code
     *
     * @param phoneNumber input in the form 5551234567 or 15551234567 or (555) 123-4567 or +1 555.123.4567 or 555-1234 or any other format
     * @return a string array of size 2 which contains the phone number and the area code; is never null; contains nulls if input is null
     */
    @NonNull
    static String[] splitPhoneNumber(@Nullable String phoneNumber) {
        // Shared result for null input: both slots null.
        String[] nulls = new String[]{null, null};
        if (phoneNumber == null) return nulls;

        // Ignore everything except for digits
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = phoneNumber.toCharArray();
        for (char c : chars) {
            if (Character.isDigit(c)) {
                stringBuilder.append(c);
            }
        }
        phoneNumber = stringBuilder.toString();

        // In international mode every digit is treated as the number and no area code is split
        // off. This includes any leading country code.
        if (Config.getInstance().getAtgApiIsInternational()) {
            return new String[]{phoneNumber, null};
        }

        // If a phone number is 555-1234, then the area code should be null
        // Remove the leading country code 1 if present
        if (phoneNumber.length() == 11 && phoneNumber.charAt(0) == '1') {
            phoneNumber = phoneNumber.substring(1);
        }

        // Example: "+1 555.123.4567" strips to "15551234567", drops the leading 1 to "5551234567",
        // then splits into area "555" and number "1234567". "555-1234" keeps 7 digits and a null
        // area. Any number of 10 or more digits loses its first three as the area.
        if (phoneNumber.length() >= 10) {
            String area = phoneNumber.substring(0, 3);
            phoneNumber = phoneNumber.substring(3, phoneNumber.length());
            return new String[]{phoneNumber, area};
        } else {
            return new String[]{phoneNumber, null};
        }
    }


    /**
     * Returns the HTML-stripped error text only when result is exactly "error". A missing or any
     * other result gives null.
     */
    @Nullable
    static String extractErrorMessage(@NonNull JSONObject parsedJson) {
        if (!"error".equals(JsonUtil.getString(parsedJson, "result"))) {
            return null;
        }
        return StringUtil.stripHtml(JsonUtil.getString(parsedJson, "error"));
    }

    /**
     * Returns null only when result is exactly "success"; a missing result counts as failure. The
     * message is then chosen in order: the stripped "message" field, then the fallback, then the
     * generic API error string.
     */
    @Nullable
    static String extractMessage(@NonNull JSONObject parsedJson, @Nullable String fallbackErrorMessage) {
        if ("success".equals(JsonUtil.getString(parsedJson, "result"))) {
            return null;
        }
        String strippedMessage = JsonUtil.getString(parsedJson, "message");
        if (strippedMessage != null) {
            return StringUtil.stripHtml(strippedMessage);
        } else if (fallbackErrorMessage != null) {
            return fallbackErrorMessage;
        } else {
            return Controller.getInstance().getString(R.string.error_api_generic);
        }
    }

    /**
     * Compares character by character, and 'X' on either side matches anything. For example,
     * "12345" matches "XXXXX" and "123X5", but "12345-6789" fails against "XXXXX" on length alone.
     * A null on either side gives false.
     */
    public static boolean matchesMask(@Nullable String postalCode, @Nullable String mask) {

        if (postalCode == null || mask == null || postalCode.length() != mask.length()) {
            return false;
        }

        for (int i = 0; i < postalCode.length(); i++) {
            char ch = postalCode.charAt(i);
            char maskCh = mask.charAt(i);
            if (ch != maskCh && ch != 'X' && maskCh != 'X') {
                return false;
            }
        }
        return true;
    }
}
