package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.ProfileCreditCard;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.network.atgapi.action.ShoppingBagPaymentTokenAction;
import com.veldevan.shop.service.TokenizableCreditCard;
import com.veldevan.shop.util.FormattingUtils;
import com.veldevan.shop.util.UUID;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class handles synchronization between the local ProfileCreditCard cards and those stored
 * in the ATG profile. During synchronization data may be passed to CyberSource for tokenization.
 */
public class ATGProfilePaymentMethodSyncAPI
{
    private static final String LOG_TAG = "ATGProfilePaymentMethodSyncAPI";

    /**
     * Runs one full sync in order: sync addresses, push each pending card add, change or delete,
     * read back the server's card list, match it to local cards, then quarantine local cards the
     * server no longer confirms. Every early return skips the succeed() at the end.
     */
    public static void sync(@NonNull AuthAction authAction)
    {
        // The Authority must be an ATGAuthority
        final Authority authority = authAction.getAuthority();
        if (!(authority instanceof ATGAuthority)) {
            authAction.failWithError(new AppError(authAction.getSessionKey(), "wrong_authority"));
            return;
        }
        final ATGAuthority atgAuthority = (ATGAuthority)authority;

        // Before we sync up CCs, we need to make sure the addresses are synced. CC's link to
        // addresses, and we need to have our address IDs up to date
        ATGProfileAddressSyncAPI.syncAddresses(new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, authAction.getDataObject(),
                authAction.getCallingContext(), new AuthAction.Callback()
                {
                    @Override
                    public void onConcluded(@NonNull AuthAction action, boolean success, @Nullable AppError appError)
                    {
                        // If the ProfileAddressSync fails, the outer AuthAction has to be concluded here
                        if (success) return;
                        authAction.conclude(success, appError, null);
                    }
                }));
        // In case the ProfileAddressSync above failed
        if (authAction.isConcluded()) return;

        // Local CCs not yet confirmed by the server, keyed by their local key
        ProfileCreditCard tempCreditCard = new ProfileCreditCard(authAction.getDataObject());
        // Taken before any request. A card whose updatedOn is later than this counts as edited
        // locally during the sync, so it is neither overwritten from the server nor deleted at the
        // end.
        final Date syncStartDate = new Date();
        DataObjectFilter syncedCcFilter = new DataObjectFilter();
        syncedCcFilter.unsyncedOnly = true;
        syncedCcFilter.isTaxable = true; // removed cards too (the card query reads isTaxable as include-removed)
        // Cards are removed from this map once the server confirms them or they get an error
        // status. Whatever is left after matching is quarantined and maybe scheduled for deletion.
        // Unlike the list below, this filter does not exclude quarantined cards, so those can end
        // up here too.
        final HashMap<String,ProfileCreditCard> unsyncedCreditCards = (HashMap) tempCreditCard.queryMap(syncedCcFilter);

        // Locale query string for the credit card HTTP requests
        final String localeQuery = atgAuthority.buildLocaleQuery(authAction, null, false, true);
        if (localeQuery == null) {
            return;
        }

        // For each credit card that's unsynced, add the ones we can and keep track of the ones we can't
        DataObjectFilter filter = new DataObjectFilter();
        filter.unsyncedOnly = true;
        filter.isTaxable = true; // removed cards too, to be deleted on the server
        // Quarantined cards are never pushed, but they are still in unsyncedCreditCards.
        filter.quarantined = Boolean.FALSE;
        ArrayList<ProfileCreditCard> creditCards = (ArrayList) tempCreditCard.queryList(filter, null);
        final ArrayList<ProfileCreditCard> failedAdditions = new ArrayList<>();
        for (ProfileCreditCard tmpCard : creditCards) {
            // If we need to sync add/delete, do that now (We don't sync updates, we just use whatever the server says)
            final boolean deleteMe = tmpCard.isRemoved();
            final boolean shouldCreate = tmpCard.hasErrorInNamespace("ui", null);
            if (shouldCreate && !deleteMe) {
                // Cards with pending UI changes keep their local state; take them off the list
                unsyncedCreditCards.remove(tmpCard.getUid());
                continue;
            }

            // If the deleteMe flag is on, but there is no serverUid, the card was never synced
            final String serverUid = tmpCard.getServerUid();
            // The card is left in unsyncedCreditCards. Because it is already marked for deletion,
            // the final loop only quarantines it and does not schedule a second delete.
            if (deleteMe && serverUid == null) {
                continue;
            }

            // Add, edit, or delete
            final String subPath = deleteMe ? "profile/deletepaymentinfo" : (serverUid == null ? "profile/addpaymentcardinfo" : "profile/changepaymentinfo");
            final String urlString = subPath + "?" + localeQuery;
            URL url = atgAuthority.buildApiUrl(urlString);
            if (url == null) {
                authAction.failWithError(new AppError(authAction.getSessionKey(), "invalid_url", urlString, true));
                return;
            }
            final HttpRequest request = new HttpRequest(url);
            atgAuthority.applyHeaders(request, authAction, true);
            // Change and delete name the server card by id. An add has no id yet.
            if (serverUid != null) {
                request.setPostParam(serverUid, "id");
            }
            String cardType = null;
            // A delete sends only the id and what prepareRequest adds. All the card fields below
            // are for add and change.
            if (!deleteMe) {
                final CreditCardType creditCardType = tmpCard.getCardType();
                if (creditCardType == null) {
                    // We don't have a card type, so we can't use this card anyway
                    Logger.e(LOG_TAG, "Missing card type: " + tmpCard);
                    // The card stays in unsyncedCreditCards. If the server list has no match for
                    // it, the final loop quarantines it and may schedule its deletion.
                    continue;
                }
                cardType = creditCardType.getKey();

                // An add sends only a masked number plus the three payment token parts. A change
                // sends the stored card number as is.
                if (subPath.equals("profile/addpaymentcardinfo")) {
                    final String errorType = Controller.getInstance().getString(R.string.wallet_error_type);
                    final String cardNumber = tmpCard.getHolderName();
                    if (cardNumber == null) {
                        AppError error = new AppError(errorType, "error.app.atg", "missing_card_number");
                        ErrorState errorState = new ErrorState("network", error, null);
                        ArrayList<ErrorState> errorStates = new ArrayList<>();
                        errorStates.add(errorState);
                        tmpCard.updateTimestamp("network", errorStates,
                                new Date(), false, authAction.getCallingContext());
                        // Removing the card from the map keeps the error-tagged card from being
                        // deleted at the end of the sync.
                        unsyncedCreditCards.remove(tmpCard.getUid());
                        continue;
                    }

                    final Order oDraftOrder = new Order(authAction.getDataObject()).getCurrentOrder();
                    final ProfileInfo oProfile = new ProfileInfo(authAction.getDataObject()).singleton();

                    String reportedEmail = "";


                    // The email goes to tokenization: the draft order's shipping email first, then
                    // the profile email, else an empty string.
                    if(oDraftOrder.getShippingAddress() != null && oDraftOrder.getShippingAddress().getEmail() != null){
                        reportedEmail = oDraftOrder.getShippingAddress().getEmail();
                    }else if(oProfile.getEmail() != null){
                        reportedEmail = oProfile.getEmail();
                    }

                    // Both values are read as soon as createPaymentToken returns. A result
                    // delivered later through the callback is not seen here.
                    final AtomicBoolean bSuccess = new AtomicBoolean(false);
                    final AtomicReference<AppError> mError = new AtomicReference<>();
                    final ShoppingBagPaymentTokenAction oTokenAction = new ShoppingBagPaymentTokenAction(
                            new TokenizableCreditCard(tmpCard, tmpCard),
                            reportedEmail,
                            oDraftOrder,
                            authAction.getCallingContext(),
                            new ResultCaptureCallback(bSuccess, mError)
                    );
                    CyberSourcePaymentTokenAPI.execute(oTokenAction);
                    CybersourceTokenSubscription oTokenSub;
                    if (bSuccess.get()) {
                        oTokenSub = new CybersourceTokenSubscription(
                                oTokenAction.getFirstToken(),
                                oTokenAction.getSecondToken(),
                                oTokenAction.getThirdToken()
                        );
                    } else {
                        oTokenSub = null;
                        String message = "";
                        if (mError.get() != null && mError.get().getMessage() != null) {
                            message = mError.get().getMessage();
                        }
                        Logger.e(LOG_TAG, "Error obtaining payment method token: " + message);
                    }

                    // All three token parts are required. If any is missing, the card gets a
                    // network error and is skipped, as with a missing card number.
                    if (oTokenSub == null || oTokenSub.token == null || oTokenSub.hash == null || oTokenSub.transactionId == null) {

                        AppError error = new AppError(errorType, "error.app.atg", "cant_obtain_cybersource_payment_token");
                        ErrorState errorState = new ErrorState("network", error, null);
                        ArrayList<ErrorState> errorStates = new ArrayList<>();
                        errorStates.add(errorState);
                        tmpCard.updateTimestamp("network", errorStates,
                                new Date(), false, authAction.getCallingContext());
                        unsyncedCreditCards.remove(tmpCard.getUid());
                        continue;
                    }
                    request.setPostParam(FormattingUtils.maskCardNumber(cardNumber), "maskedPan");
                    request.setPostParam(oTokenSub.token, "token");
                    request.setPostParam(oTokenSub.hash, "hash");
                    request.setPostParam(oTokenSub.transactionId, "transactionId");

                } else {
                    request.setPostParam(tmpCard.getHolderName(), "cardNumber");
                }

                request.setPostParam(tmpCard.getCardDescription(), "cardDescription");
                request.setPostParam(tmpCard.getIssuer(), "expirationMonth");
                request.setPostParam(tmpCard.getSecurityCode(), "expirationYear");
                request.setPostParam(tmpCard.getExpiryDate(), "cardHolderName");
                request.setPostParam(cardType, "cardType");
                // Sent as the literal string "true" or "false".
                request.setPostParam(tmpCard.isPrimary() ? "true" : "false", "primary");

                // The cvv is sent only on ProfilePaymentMethodSync actions, and only for an
                // unverified card with a non-empty code.
                if(authAction.getType() == AuthAction.AuthActionType.ProfilePaymentMethodSync) {

                    String cardSecurityCode = tmpCard.getCardNumber();
                    if (!tmpCard.isCardVerified() && !TextUtils.isEmpty(cardSecurityCode)) {
                        request.setPostParam(cardSecurityCode, "cvv");
                    }
                }

                ProfileAddress addressDataObject = tmpCard.getProfileAddress();
                // This relies on the address sync above having run first, so the id is current. It
                // is null when the card has no billing address.
                request.setPostParam((addressDataObject == null) ? null : addressDataObject.getAddressId(), "addressId");
                request.setPostParam(tmpCard.getFirstName(), "firstName");
                request.setPostParam(tmpCard.getLastName(), "lastName");
                request.setPostParam(tmpCard.getAddressLine1(), "address1");
                request.setPostParam(tmpCard.getAddressLine2(), "address2");
                request.setPostParam(tmpCard.getCity(), "city");
                request.setPostParam(tmpCard.getState(), "state");
                request.setPostParam(tmpCard.getCountryCode(), "country");
                request.setPostParam(tmpCard.getPostalCode(), "postalCode");

                // The area code is taken from the phone field
                final String[] phoneNumbers = ATGAPI.splitPhoneNumber(tmpCard.getAddressLine3());
                request.setPostParam(phoneNumbers[1], "areaCode");
                request.setPostParam(tmpCard.getAddressLine3(), "phone");
            }

            // Complete the request, and parse the response if necessary
            request.send();
            final int responseCode = request.getResponseCode();
            // 200 takes the server's copy. 406 puts field errors on the card. 204 defers an add to
            // name matching. Any other code hands off to handleErrorResponse and abandons the
            // remaining cards and the matching.
            switch (responseCode) {
                case HttpURLConnection.HTTP_OK:
                    // For delete, log any error in the response; otherwise take the server's copy
                    JSONObject response = ATGAPI.parseJsonObject(request, authAction);
                    // Returning here stops the loop, so later cards are not pushed.
                    if (response == null) {
                        return;
                    }
                    if (deleteMe) {
                        // The parseErrors result is only logged. The deleted card stays in
                        // unsyncedCreditCards, so the final loop quarantines it if the server no
                        // longer lists it.
                        final String orderId = ATGAPI.extractMessage(response, null);
                        if (orderId != null) {
                            Logger.e(LOG_TAG, orderId);
                        }
                        continue;
                    }
                    // The card stays in unsyncedCreditCards until the server list below confirms
                    // it by id.
                    updateCreditCard(tmpCard, response, syncStartDate, authAction);
                    break;
                case HttpURLConnection.HTTP_NOT_ACCEPTABLE: {
                    JSONObject errorResponse = ATGAPI.parseJsonObject(request, authAction);
                    if (errorResponse == null) {
                        return;
                    }
                    final ArrayList<ErrorState> errorStates = new ArrayList<>();
                    // This is always "406" in this case.
                    final String errorType = String.valueOf(request.getResponseCode());

                    String errors = StringUtil.emptyToNull(JsonUtil.getString(errorResponse, "description"));
                    if (errors != null) {
                        // Each comma-separated part becomes its own ErrorState, so "a,b" gives
                        // two. The field lookup uses the raw part even when the message is
                        // replaced.
                        final String[] errorInfo = errors.split(",");
                        for (String errorString : errorInfo) {
                            // A "null" error is shown with a readable message instead
                            final String errorMessage = "null".equals(errorString.toLowerCase())
                                    ? Controller.getInstance().getString(R.string.wallet_address_country_invalid_error)
                                    : errorString;
                            errorStates.add(new ErrorState("network", errorType, errorMessage, Validation.getFieldNameForMessage(errorString), request.getResponseString()));
                        }
                    }
                    // This guarantees the card always carries at least one error, so it is never
                    // left in an errored-but-clean state.
                    if (errorStates.size() == 0) {
                        // If we got here, something went wrong but we don't know what
                        errorStates.add(new ErrorState("network", errorType, Controller.getInstance().getString(R.string.wallet_card_error_invalid), null, request.getResponseString()));
                    }

                    //Card errors should show on the card
                    tmpCard.updateTimestamp("network", errorStates, new Date(), true, authAction.getCallingContext());
                    unsyncedCreditCards.remove(tmpCard.getUid());
                    break;
                }

                case HttpURLConnection.HTTP_NO_CONTENT:
                    // An add answered with a 204 has no server id yet; it is matched against the card list below
                    if(tmpCard.getServerUid() == null) {
                        failedAdditions.add(tmpCard);
                    }
                    break;

                default:
                    atgAuthority.handleUnexpectedResponse(authAction, request);
                    return;
            }
        }

        // Get an updated list of CCs from the server, most recent first
        String pCardUrlString = "profile/storedpaymentcardsinfo?" + localeQuery;
        // Newest first, so the first name match against a 204'd add below is the most recent
        // server card.
        pCardUrlString += "&sort=recent";
        URL url = atgAuthority.buildApiUrl(pCardUrlString);
        if (url == null) {
            authAction.failWithError(new AppError(authAction.getSessionKey(), "invalid_url", pCardUrlString, true));
            return;
        }
        HttpRequest request = new HttpRequest(url);
        atgAuthority.applyHeaders(request, authAction, true);
        request.send();
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            atgAuthority.handleUnexpectedResponse(authAction, request);
            return;
        }

        // Parse the response
        final JSONArray paymentMethodsJson = ATGAPI.parseJsonArray(request, authAction);
        if (paymentMethodsJson == null) {
            return;
        }

        // Quarantined first. A card that is matched below is then refreshed from the server. An
        // unmatched one stays quarantined.
        for (final ProfileCreditCard failedAddition : failedAdditions) {
            Logger.w(LOG_TAG, "A card returned a 204 - handling with a hack until ATG is updated");
            unsyncedCreditCards.remove(failedAddition.getUid());
            failedAddition.quarantine();
        }

        // For each CC in the response, check if we have a local copy, and add it if not
        for (int i = 0; i < paymentMethodsJson.length(); i++) {
            final JSONObject paymentMethodJson = JsonUtil.getJSONObjectAt(paymentMethodsJson, i);
            if (paymentMethodJson == null) {
                authAction.failWithError(new AppError(authAction.getSessionKey(), "cant_parse_json_response", request));
                return;
            }
            final String newSubId = JsonUtil.getString(paymentMethodJson, "id");
            if (newSubId == null) {
                authAction.failWithError(new AppError(authAction.getSessionKey(), "missing_payment_method_id_in_response", request));
                return;
            }

            ProfileCreditCard creditCard = new ProfileCreditCard(authAction.getDataObject()).findByServerUid(newSubId);
            // If we didn't find a matching record by ID, try to match one of the failed additions - those are items we added but the server didn't tell us the primary key
            if (creditCard == null) {
                for (ProfileCreditCard deferred : failedAdditions) {
                    final String card = deferred.getExpiryDate();
                    // There is no id to match on, so matching uses holder name, description and
                    // expiry month and year. Objects.equals treats two nulls as equal.
                    if (Objects.equals(card, JsonUtil.getString(paymentMethodJson, "cardHolderName")) &&
                            Objects.equals(deferred.getCardDescription(), JsonUtil.getString(paymentMethodJson, "cardDescription")) &&
                            Objects.equals(deferred.getIssuer(), JsonUtil.getString(paymentMethodJson, "expirationMonth")) &&
                            Objects.equals(deferred.getSecurityCode(), JsonUtil.getString(paymentMethodJson, "expirationYear"))) {

                        creditCard = deferred;
                        // Removing from the list while iterating it is only safe because the break
                        // leaves the loop at once.
                        failedAdditions.remove(deferred); // we're importing it, take it off the list
                        break;
                    }
                }
            }
            if (creditCard == null) {
                // The card has no local copy yet. Create it.
                creditCard = DataObjectKt.get(new ProfileCreditCard(authAction.getDataObject()), new UUID().generate());
            }
            // The server copy is not applied, but the card is still taken out of the map so it is
            // not deleted.
            if (creditCard.hasErrorInNamespace("ui", null)) {
                // The card has pending UI changes, so the server's version is not written over it
                unsyncedCreditCards.remove(creditCard.getUid());
                continue;
            }

            updateCreditCard(creditCard, paymentMethodJson, syncStartDate, authAction);
            // Any card the server lists survives the deletion pass below.
            unsyncedCreditCards.remove(creditCard.getUid());
        }

        // These adds stay quarantined from the step above and are kept off the delete pass.
        if (failedAdditions.size() > 0) {
            Logger.e(LOG_TAG, "Failed to find records we got 204'ed on add");
            for (ProfileCreditCard deferred : failedAdditions) {
                unsyncedCreditCards.remove(deferred.getUid());
            }
        }


        // For each unsynced local CC, process policy to see if we need to delete it
        for (final String creditCardKey : unsyncedCreditCards.keySet()) {
            final ProfileCreditCard creditCard = unsyncedCreditCards.get(creditCardKey);
            // If the CC was updated after the sync started, don't delete it
            final Date updatedOn = creditCard.getTimestamp();
            if (updatedOn != null && updatedOn.getTime() > syncStartDate.getTime()) {
                continue;
            }

            // Quarantine the CC, and schedule a delete unless it is already marked for deletion
            creditCard.quarantine();
            if (creditCard.isRemoved()) {
                continue;
            }
            DataObjectStatus.scheduleDelete(creditCard, authAction.getCallingContext());
        }

        // If everything worked, just set the AuthAction's finished flag and return with success
        authAction.succeed();
    }

    /**
     * Copies one server card into the local card. It does nothing when the JSON has no id, or when
     * the card was updated after syncStartDate.
     */
    private static void updateCreditCard(@NonNull ProfileCreditCard creditCard, @NonNull JSONObject cardJson, @NonNull Date syncStartDate, @NonNull AuthAction authAction)
    {
        String serverUid = JsonUtil.getString(cardJson, "id");
        if (serverUid == null) {
            Logger.e(LOG_TAG, "Missing payment method id: " + cardJson.toString());
            return;
        }
        Date checkDate = creditCard.getTimestamp();
        // With no updatedOn, checkDate equals syncStartDate. The comparison below is then false,
        // so the update proceeds.
        if (checkDate == null) {
            checkDate = syncStartDate;
        }

        // Cards changed locally after the sync started keep their local state
        if (checkDate != null && checkDate.getTime() > syncStartDate.getTime()) {
            return;
        }

        // An unknown or missing code keeps the card's current type; see the cardType argument
        // below.
        CreditCardType cardType = CreditCardType.fromKey(JsonUtil.getString(cardJson, "cardType"));
        JsonUtil.getString(cardJson, "cardDescription");

        final JSONObject addressJson = JsonUtil.getJSONObject(cardJson, "billingAddress");
        // Only logged. The lookups below still run on the null object, and content matching of the
        // address is skipped.
        if (addressJson == null) {
            Logger.e(LOG_TAG, "Missing billing address: " + cardJson.toString());
        }
        final String firstName = JsonUtil.getString(addressJson, "firstName");
        final String lastName = JsonUtil.getString(addressJson, "lastName");
        final String line1 = JsonUtil.getString(addressJson, "address1");
        final String line2 = JsonUtil.getString(addressJson, "address2");
        final String city = JsonUtil.getString(addressJson, "city");
        final String state = JsonUtil.getString(addressJson, "state");
        final String countryCode = JsonUtil.getString(addressJson, "country");
        final String postalCode = JsonUtil.getString(addressJson, "postalCode");
        final String phone = JsonUtil.getString(addressJson, "phone");

        // The address is found by id first, then by exact match on all nine fields including
        // phone. The first match wins.
        ProfileAddress attachedAddress = ProfileAddress.getInstance(creditCard).findByServerUid(JsonUtil.getString(addressJson, "id"));
        // If we didn't find an address match by ID and we have an address JSON, try to match on content. If we find it, attach it.
        if (attachedAddress == null && addressJson != null) {
            for (final Object item : ProfileAddress.getInstance(creditCard).queryList(null, null)) {
                final ProfileAddress profileAddress = (ProfileAddress) item;
                if (Objects.equals(profileAddress.getFirstName(), firstName) &&
                        Objects.equals(profileAddress.getLastName(), lastName) &&
                        Objects.equals(profileAddress.getAddressLine1(), line1) &&
                        Objects.equals(profileAddress.getAddressLine2(), line2) &&
                        Objects.equals(profileAddress.getCity(), city) &&
                        Objects.equals(profileAddress.getState(), state) &&
                        Objects.equals(profileAddress.getCountryCode(), countryCode) &&
                        Objects.equals(profileAddress.getPostalCode(), postalCode) &&
                        Objects.equals(profileAddress.getAddressLine3(), phone)) {
                    attachedAddress = profileAddress;
                    break;
                }
            }
        }
        // The status is stamped with syncStartDate rather than the current time and carries an
        // empty network error list.
        creditCard.updateFromValues(/*toplevelFields*/
                serverUid,
                JsonUtil.getBoolean(cardJson, "primary"),
                JsonUtil.getString(cardJson, "expirationMonth"),
                JsonUtil.getString(cardJson, "expirationYear"),
                JsonUtil.getString(cardJson, "cardHolderName"),
                JsonUtil.getString(cardJson, "cardNumber"),
                cardType == null ? creditCard.getCardType() : cardType,
                JsonUtil.getBoolean(cardJson, "cardVerified"),
                attachedAddress,
                null,

                /*addressFields*/
                firstName,
                lastName,
                line1,
                line2,
                city,
                state,
                countryCode,
                postalCode,
                phone,

                /*statusFields*/
                "network", new ArrayList<ErrorState>(),
                syncStartDate,

                /*syncFields*/
                true,
                authAction.getCallingContext());
    }

    /**
     * Any part may be null. The add path checks all three before using them.
     */
    private static class CybersourceTokenSubscription {

        @Nullable
        String token;

        @Nullable
        String hash;

        @Nullable
        String transactionId;

        public CybersourceTokenSubscription(@Nullable String token, @Nullable String hash, @Nullable String transactionId) {
            this.token = token;
            this.hash = hash;
            this.transactionId = transactionId;
        }
    }
}
