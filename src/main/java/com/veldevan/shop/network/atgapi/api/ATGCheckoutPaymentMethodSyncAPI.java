/*
 * Brings the payment methods on the current checkout order in line with the server. The profile
 * payment methods are synced first. Then each unsynced order credit card and each order gift card
 * is added to or removed from the order, with one POST per card. Finally the server's order JSON
 * is applied locally, and applyPaymentGroups matches each server payment group to a local card and
 * resets local cards the server no longer lists. Two maps of all order cards, including removed
 * ones, are built up front and shrink as cards are handled or skipped, which keeps those cards out
 * of the reset. The helpers return a two-element boolean array: the first flag is false once the
 * action has been failed, and the second says local data changed.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.shop.R;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.OrderCreditCard;
import com.veldevan.shop.model.OrderGiftCard;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.PaymentMethodType;
import com.veldevan.shop.model.ProfileCreditCard;
import com.veldevan.shop.model.ProfileGiftCard;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; all state passes through locals, the AuthAction and the
 * data objects it reaches.
 */
public class ATGCheckoutPaymentMethodSyncAPI {

    /**
     * Runs the whole checkout payment sync and concludes the action on every path that does not
     * return early after a helper has already concluded or failed it. Credit cards are handled
     * before gift cards, and the order JSON is applied last.
     */
    public static void sync(@NonNull AuthAction action) {
        Authority authority = action.getAuthority();
        // Only an ATGAuthority can build the locale query and API URLs used below, so any other
        // authority fails the action at once.
        if (!(authority instanceof ATGAuthority)) {
            action.fail(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        ATGAuthority atgAuthority = (ATGAuthority)authority;

        // The same query string is appended to every request path in both card loops. A null
        // result stops the sync without concluding the action here.
        String queryString = atgAuthority.buildLocaleQuery(action, null, false, true);
        if (queryString == null) return;

        // The profile sync uses a new AuthAction that shares this action's data object and calling
        // context. Its callback concludes the outer action only on failure, passing on the same
        // AppError. The isFinished check below then stops the checkout sync in that case.
        ATGProfilePaymentMethodSyncAPI.sync(new AuthAction(AuthAction.AuthActionType.ProfilePaymentMethodSync, action.getDataObject(), action.getCallingContext(), new AuthAction.Callback() {
            @Override
            public void onConcluded(@NonNull AuthAction authAction, boolean result, @Nullable AppError appError) {
                if (!result) {
                    action.conclude(result, appError, null);
                }
            }
        }));
        if (action.isFinished()) return;

        // With no current order there is nothing to sync on the order side, so the profile sync
        // alone counts as success.
        if (!new Order(action.getDataObject()).hasCurrentOrder()) {
            action.succeed();
            return;
        }
        Order checkoutOrder = new Order(action.getDataObject()).getCurrentOrder();

        new ProfileCreditCard(action.getDataObject()).findAll(null);
        // The profile gift card list is loaded once here and passed to applyGiftCardPaymentGroup,
        // which searches it for the profile card behind each server gift card group.
        List<ProfileGiftCard> profileGiftCardList = ProfileGiftCard.create(action.getDataObject()).findAll(null);

        // Holds the order JSON from the most recent successful request. Each later success
        // replaces it, so the last card handled decides what gets applied at the end.
        JSONObject orderResponseJSON = null;

        boolean somethingChanged = false;

        // Sync credit cards
        DataObject orderCreditCardDataObject = OrderCreditCard.create(action.getDataObject());
        // A single timestamp for the whole sync. A card whose own timestamp is later than this was
        // changed while the sync ran, and its local state is not overwritten by server data.
        Date now = new Date();

        DataObjectFilter allCardsFilter = new DataObjectFilter();
        allCardsFilter.orderUid = checkoutOrder.getUid();
        allCardsFilter.includeRemoved = true;
        // The map includes removed cards and is keyed by card uid. Cards are dropped from it when
        // they are skipped or get an error, and applyPaymentGroups resets whatever is left and not
        // listed by the server.
        HashMap<String, OrderCreditCard> allCards = orderCreditCardDataObject.queryMap(allCardsFilter);

        // All gift cards, to be removed from
        DataObjectFilter allGiftCardsFilter = new DataObjectFilter();
        allGiftCardsFilter.orderUid = checkoutOrder.getUid();
        allGiftCardsFilter.includeRemoved = true;
        // The gift card map follows the same rules as the credit card map, but for the order's
        // gift cards.
        HashMap<String, OrderGiftCard> allGiftCards = OrderGiftCard.create(checkoutOrder).queryMap(allGiftCardsFilter);

        // The filter is reused after allCards was built, so the loop covers only cards not yet
        // synced, removed ones included.
        allCardsFilter.synced = Boolean.FALSE;
        for (Object element : orderCreditCardDataObject.findAll(allCardsFilter)) {
            OrderCreditCard orderCreditCard = (OrderCreditCard) element;
            boolean isRemoved = orderCreditCard.isRemoved();

            // A removed card that never got a payment group on the server needs no request
            if (isRemoved && orderCreditCard.getServerUid() == null) continue;

            // A removal posts the card's server payment group id, and an add posts the profile
            // card reference together with the card and billing details.
            String path = isRemoved ? "order/removepaymentgroup" : "order/addbillinginfo";
            path += "?" + queryString;

            URL url = atgAuthority.buildApiUrl(path);
            // When the URL cannot be built, the action fails and the remaining cards are not sent.
            if (url == null) {
                action.fail(new AppError(action.getSessionKey(), "invalid_url", path, true));
                return;
            }
            HttpRequest request = new HttpRequest(url);
            authority.addHeaders(request, action);

            if (isRemoved) {
                request.setPostParam(orderCreditCard.getServerUid(), "id");
            } else {

                ProfileCreditCard profileCreditCard = orderCreditCard.getProfileCreditCard();
                // Without a profile card there is no cardId to post. The card is dropped from
                // allCards so the final reset leaves it alone.
                if (profileCreditCard == null) {
                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "No payment method for credit card, must have come from server... so how did we end up needing to sync it?");
                    allCards.remove(orderCreditCard.getUid());
                    continue;
                }

                String serverUid = profileCreditCard.getServerUid();

                // The profile card has not reached the server, so the order card cannot reference
                // it. The log only reports the most likely cause; in every branch the card is
                // skipped and kept out of the reset.
                if (serverUid == null) {
                    if (profileCreditCard.getErrors().size() > 0) {
                        Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Missing serverUid for credit card, because it has errors most likely: " + profileCreditCard.getErrors().get(0));
                    } else if (profileCreditCard.getProfileAddress() != null && profileCreditCard.getProfileAddress().getErrors().size() > 0) {
                        Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Missing serverUid for credit card, because its address has errors most likely: " + profileCreditCard.getProfileAddress().getErrors().get(0));
                    } else {
                        Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Missing serverUid for perfectly good credit card, this should not be possible");
                    }
                    allCards.remove(orderCreditCard.getUid());
                    continue;
                }

                String cardVerificationNumber = orderCreditCard.getCardNumber();

                // The card is skipped unless a value from getCardNumber is present or the card
                // marks it optional.
                if (cardVerificationNumber == null && !orderCreditCard.isCardVerificationNumberOptional()) {
                    allCards.remove(orderCreditCard.getUid());
                    continue;
                }

                // A card with an error in the "ui" namespace is not sent until that error is
                // cleared locally.
                if (orderCreditCard.hasErrorInNamespace("ui", null)) {
                    allCards.remove(orderCreditCard.getUid());
                    continue;
                }

                // The order card's fields are posted under the server's parameter names, in the
                // pairing written here.
                request.setPostParam(serverUid, "cardId");
                request.setPostParam(cardVerificationNumber, "cardVerificationNumber");
                request.setPostParam(orderCreditCard.getIssuer(), "expirationMonth");
                request.setPostParam(orderCreditCard.getSecurityCode(), "expirationYear");
                request.setPostParam(orderCreditCard.getExpiryDate(), "nameOnCard");

                // Billing address
                request.setPostParam(orderCreditCard.getFirstName(), "firstName");
                request.setPostParam(orderCreditCard.getLastName(),"lastName");
                request.setPostParam(orderCreditCard.getAddressLine1(), "address1");
                request.setPostParam(orderCreditCard.getAddressLine2(), "address2");
                request.setPostParam(orderCreditCard.getCity(), "city");
                request.setPostParam(orderCreditCard.getState(),"state");
                request.setPostParam(orderCreditCard.getCountryCode(), "country");
                request.setPostParam(orderCreditCard.getPostalCode(), "postalCode");
                // splitPhoneNumber returns the number at index 0 and the area code at index 1.
                String[] phoneNumberBits = ATGAPI.splitPhoneNumber(orderCreditCard.getAddressLine3());
                String phoneNumber = phoneNumberBits[0];
                String phoneAreaCode = phoneNumberBits[1];
                request.setPostParam(phoneAreaCode, "areaCode");
                // When both parts exist, the posted phone number carries the area code as a
                // prefix. For example, a split of ["5551234", "212"] posts areaCode "212" and
                // phoneNumber "2125551234".
                if (phoneAreaCode != null && phoneNumber != null) phoneNumber = phoneAreaCode + phoneNumber;
                request.setPostParam(phoneNumber, "phoneNumber");

                // International setups need an email address. The shipping address email is tried
                // first, then the profile email. The area code parameter is posted again here so
                // that a missing code is sent as an empty string.
                if (Config.getInstance().getAtgApiIsInternational()) {
                    String email = null;
                    OrderShippingAddress orderShippingAddress = checkoutOrder.getShippingAddress();
                    if (orderShippingAddress != null) {
                        email = orderShippingAddress.getEmail();
                    }
                    if (email == null) {
                        email = new ProfileInfo(action.getDataObject()).singleton().getEmailAddress();
                    }

                    request.setPostParam(email, "email");
                    request.setPostParam(phoneAreaCode != null ? phoneAreaCode : "", "areaCode");
                    request.setPostParam(phoneAreaCode != null ? phoneAreaCode : orderCreditCard.getNickName(), "addressNickName");
                }
            }

            request.send();
            switch (request.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: {
                    // A null parse result stops the sync immediately, skipping any remaining cards
                    // and the final apply.
                    JSONObject responseJSON = ATGAPI.parseJsonObject(request, action);
                    if (responseJSON == null) return;
                    // A specific error message is preferred. A general message in an otherwise
                    // successful response is also treated as an error.
                    String errorMessage = ATGAPI.extractErrorMessage(responseJSON);
                    if (errorMessage == null) errorMessage = ATGAPI.extractMessage(responseJSON, null);

                    if (errorMessage != null) {
                        // A bag that is not ready for checkout ends the sync here
                        if (StringUtil.containsAny(errorMessage, Config.getInstance().getAtgBagNotReadyForCheckoutExcerpts())) {
                            action.succeed();
                            return;
                        }

                        // Any other message is stored on the card as a "network" error holding the
                        // raw response. The card is then dropped from allCards so the final reset
                        // does not clear that error.
                        ArrayList<ErrorState> errors = new ArrayList<>();
                        ErrorState errorState = new ErrorState("network", "", errorMessage, null, request.getResponseString());
                        errors.add(errorState);
                        orderCreditCard.updateBasic(orderCreditCard.getServerUid(), "network", errors, now, false, action.getCallingContext());
                        allCards.remove(orderCreditCard.getUid());
                        continue;
                    } else {
                        JSONObject currentOrderJSON = ATGGetCurrentOrderAPI.extractMatchingOrder(responseJSON, checkoutOrder);
                        // A response without a matching order leaves this card unmatched. The loop
                        // moves to the next card, and the card stays in allCards.
                        if (currentOrderJSON == null) continue;
                        orderResponseJSON = currentOrderJSON;
                    }

                    // A removal needs no matching; its only effect here is to supply the latest
                    // order JSON.
                    if (isRemoved) break;

                    // It was an add operation, now we are supposed to match it up...
                    JSONObject ourPaymentGroup = null;
                    // The server's payment group for the new card is found in two passes. An exact
                    // match on the card's server id wins. Otherwise the groups whose id belongs to
                    // no local card are collected, and those are checked against the card's
                    // details.
                    JSONArray paymentGroups = JsonUtil.getJSONArray(orderResponseJSON, "paymentGroups");
                    if (paymentGroups != null) {
                        List<JSONObject> paymentGroupsNotMentioned = new ArrayList<>();
                        for (int i=0; i<paymentGroups.length(); i++) {
                            JSONObject paymentGroup = JsonUtil.getJSONObjectAt(paymentGroups, i);
                            if (paymentGroup == null) continue;
                            String id = JsonUtil.getString(paymentGroup, "id");
                            if (id == null) continue;

                            if (id.equals(orderCreditCard.getServerUid())) {
                                ourPaymentGroup = paymentGroup;
                                break;
                            }

                            boolean mentioned = false;
                            // A group is "mentioned" when its id equals the server uid of any
                            // local card in allCards, which means it already belongs to another
                            // card.
                            for (OrderCreditCard anOrderCreditCard : allCards.values()) {
                                if (!Objects.equals(anOrderCreditCard.getServerUid(), id)) continue;
                                mentioned = true;
                                break;
                            }

                            if (!mentioned) {
                                // Add at the end
                                paymentGroupsNotMentioned.add(paymentGroup);
                            }
                        }

                        if (ourPaymentGroup == null) {
                            // Otherwise look for an unknown credit card group with the same card details
                            for (JSONObject offPaymentGroup : paymentGroupsNotMentioned) {
                                // Only credit-card groups are compared. Groups of other or unknown
                                // payment methods are passed over.
                                PaymentMethodType paymentMethodType = PaymentMethodType.fromKey(JsonUtil.getString(offPaymentGroup, "paymentMethod"));
                                if (paymentMethodType != null)
                                    if (paymentMethodType == PaymentMethodType.CREDIT_CARD) {
                                        JSONObject creditCard = JsonUtil.getJSONObject(offPaymentGroup, "creditCard");
                                        if (creditCard == null) {
                                            Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Should have a credit card object in payload");
                                            continue;
                                        }

                                        String xMonth = JsonUtil.getString(creditCard, "expirationMonth");
                                        String xYear = JsonUtil.getString(creditCard, "expirationYear");
                                        String xNumber = JsonUtil.getString(creditCard, "cardNumber");
                                        CreditCardType xType = CreditCardType.fromKey(JsonUtil.getString(creditCard, "cardType"));
                                        String xHolder = JsonUtil.getString(creditCard, "cardHolderName");

                                        // Expiration month, expiration year, cardHolderName and
                                        // card type must all be equal. The returned card number
                                        // must match the local value through ATGAPI.matchesMask.
                                        // The first group that passes all five checks is taken.
                                        if (Objects.equals(xMonth, orderCreditCard.getIssuer()) && Objects.equals(xYear, orderCreditCard.getSecurityCode()) && Objects.equals(xHolder, orderCreditCard.getExpiryDate()) && xType == orderCreditCard.getCardType() && ATGAPI.matchesMask(xNumber, orderCreditCard.getHolderName())) {
                                            ourPaymentGroup = offPaymentGroup;
                                            break;
                                        }
                                    }
                            }
                        }
                    }

                    // When no group can be matched, the card is only logged and dropped from
                    // allCards, so no local state changes for it.
                    if (ourPaymentGroup == null) {
                        Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Could not figure out payment ID, sync is impossible: " + request.getResponseString());
                        allCards.remove(orderCreditCard.getUid());
                    } else {
                        // A false first flag means applyCreditCardPaymentGroup has already failed
                        // the action, so the sync stops here.
                        boolean[] response = applyCreditCardPaymentGroup(orderCreditCard, now, ourPaymentGroup, action);
                        if (!response[0]) return;
                        if (response[1]) somethingChanged = true;
                    }
                } break;

                // A 500 response on an add stores the card-removal error string with the HTTP code
                // as the error code, and the card is kept out of the reset. A 500 on a removal
                // just moves on, and that card stays in allCards.
                case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                    if (!orderCreditCard.isRemoved()) {
                        String errorMessage = Controller.getInstance().getString(R.string.error_payment_card_removal);
                        ArrayList<ErrorState> errors = new ArrayList<>();
                        ErrorState errorState = new ErrorState("network", String.valueOf(request.getResponseCode()), errorMessage, null, request.getResponseString()); // Using http code as code here
                        errors.add(errorState);
                        orderCreditCard.updateBasic(orderCreditCard.getServerUid(), "network", errors, now, false, action.getCallingContext());
                        allCards.remove(orderCreditCard.getUid());
                        continue;
                    }
                } break;
            // Every other status is handed to the authority and ends the sync.
            default: {
                authority.handleUnexpectedResponse(action, request);
                return;
            }
            }
        }

        // Every gift card the order returns is considered here, not only unsynced ones. Removed
        // cards without a server uid are still skipped below.
        List<OrderGiftCard> orderGiftCardList = checkoutOrder.getGiftCards();
        // Removed gift cards first
        Collections.sort(orderGiftCardList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                boolean lhs = ((OrderGiftCard)o1).isRemoved();
                boolean rhs = ((OrderGiftCard)o2).isRemoved();
                if (lhs == rhs) return 0;
                return lhs ? -1 : 1;
            }
        });
        for (OrderGiftCard orderGiftCard : orderGiftCardList) {
            boolean isRemoved = orderGiftCard.isRemoved();

            // A removed card that never got a payment group on the server needs no request
            if (isRemoved && orderGiftCard.getServerUid() == null) continue;

            // As with credit cards, a removal posts the group id. An add posts the saved profile
            // gift card's server id.
            String path = isRemoved ? "order/removepaymentgroup" : "order/addsavedgiftcardpayment";
            path += "?" + queryString;

            URL url = atgAuthority.buildApiUrl(path);
            if (url == null) {
                action.fail(new AppError(action.getSessionKey(), "invalid_url", path, true));
                return;
            }
            HttpRequest request = new HttpRequest(url);
            authority.addHeaders(request, action);

            if (isRemoved) {
                request.setPostParam(orderGiftCard.getServerUid(), "id");
            } else {

                ProfileGiftCard profileGiftCard = orderGiftCard.getProfileGiftCard();
                String serverUid = profileGiftCard != null ? profileGiftCard.getServerUid() : null;

                // TextUtils.isEmpty covers both a missing profile card and a null or empty server
                // id. In either case the card is skipped and kept out of the reset.
                if (TextUtils.isEmpty(serverUid)) {
                    allGiftCards.remove(orderGiftCard.getUid());
                    continue;
                }

                if (orderGiftCard.hasErrorInNamespace("ui", null)) {
                    allGiftCards.remove(orderGiftCard.getUid());
                    continue;
                }

                request.setPostParam(serverUid, "giftcardid");
            }

            request.send();
            switch (request.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: {
                    JSONObject responseJSON = ATGAPI.parseJsonObject(request, action);
                    if (responseJSON == null) return;
                    String errorMessage = ATGAPI.extractErrorMessage(responseJSON);
                    if (errorMessage == null) errorMessage = ATGAPI.extractMessage(responseJSON, null);

                    if (errorMessage != null) {
                        // A bag that is not ready for checkout ends the sync here
                        if (StringUtil.containsAny(errorMessage, Config.getInstance().getAtgBagNotReadyForCheckoutExcerpts())) {
                            action.succeed();
                            return;
                        }

                        ArrayList<ErrorState> errors = new ArrayList<>();
                        ErrorState errorState = new ErrorState("network", "", errorMessage, null, request.getResponseString());
                        errors.add(errorState);
                        // The gift card stores the server message as a "network" error and is kept
                        // out of the final reset.
                        orderGiftCard.updateServerFields(orderGiftCard.getServerUid(), "network", errors, now, false, action.getCallingContext());
                        allGiftCards.remove(orderGiftCard.getUid());
                        continue;
                    } else {
                        JSONObject currentOrderJSON = ATGGetCurrentOrderAPI.extractMatchingOrder(responseJSON, checkoutOrder);
                        if (currentOrderJSON == null) continue;
                        orderResponseJSON = currentOrderJSON;
                    }

                    if (isRemoved) break;

                    // It was an add operation, now we are supposed to match it up...
                    JSONObject ourPaymentGroup = null;
                    JSONArray paymentGroups = JsonUtil.getJSONArray(orderResponseJSON, "paymentGroups");
                    if (paymentGroups != null) {
                        List<JSONObject> paymentGroupsNotMentioned = new ArrayList<>();
                        for (int i=0; i<paymentGroups.length(); i++) {
                            JSONObject paymentGroup = JsonUtil.getJSONObjectAt(paymentGroups, i);
                            if (paymentGroup == null) continue;
                            String id = JsonUtil.getString(paymentGroup, "id");
                            if (id == null) continue;

                            // Objects.equals is used here so that a gift card without a server uid
                            // simply fails to match.
                            if (Objects.equals(id, orderGiftCard.getServerUid())) {
                                ourPaymentGroup = paymentGroup;
                                break;
                            }

                            boolean mentioned = false;
                            // Any local gift card that already owns a group id excludes that group
                            // from the fallback search.
                            for (OrderGiftCard anOrderCreditCard : allGiftCards.values()) {
                                if (!Objects.equals(anOrderCreditCard.getServerUid(), id)) continue;
                                mentioned = true;
                                break;
                            }

                            if (!mentioned) {
                                // Add at the end
                                paymentGroupsNotMentioned.add(paymentGroup);
                            }
                        }

                        if (ourPaymentGroup == null) {
                            // Otherwise look for an unknown gift card group with the same id or number
                            for (JSONObject offPaymentGroup : paymentGroupsNotMentioned) {
                                PaymentMethodType paymentMethodType = PaymentMethodType.fromKey(JsonUtil.getString(offPaymentGroup, "paymentMethod"));
                                // The fallback considers only gift card groups, skipping unknown
                                // and other payment methods.
                                if (paymentMethodType == null) continue;
                                if (paymentMethodType != PaymentMethodType.GIFT_CARD) continue;

                                JSONObject giftCard = JsonUtil.getJSONObject(offPaymentGroup, "giftCard");
                                if (giftCard == null) {
                                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Should have a gift card object in payload");
                                    continue;
                                }

                                String id = JsonUtil.getString(giftCard, "giftCardId");

                                ProfileGiftCard profileGiftCard = orderGiftCard.getProfileGiftCard();
                                String serverUid = profileGiftCard != null ? profileGiftCard.getServerUid() : null;

                                // A group whose giftCardId equals the profile card's server id is
                                // taken first. Otherwise a giftCardNumber that matches this card's
                                // code through matchesMask is accepted.
                                if (serverUid != null && serverUid.equals(id)) {
                                    ourPaymentGroup = offPaymentGroup;
                                    break;
                                } else {
                                    String xNumber = JsonUtil.getString(giftCard, "giftCardNumber");
                                    if (ATGAPI.matchesMask(xNumber, orderGiftCard.getCode())) {
                                        ourPaymentGroup = offPaymentGroup;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (ourPaymentGroup == null) {
                        Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Could not figure out payment ID, sync is impossible: " + request.getResponseString());
                        allGiftCards.remove(orderGiftCard.getUid());
                    } else {
                        // The profile gift card list loaded at the start lets the apply step find
                        // the profile card behind this group.
                        boolean[] response = applyGiftCardPaymentGroup(orderGiftCard, profileGiftCardList, now, ourPaymentGroup, action);
                        if (!response[0]) return;
                        if (response[1]) somethingChanged = true;
                    }
                } break;

                // As for credit cards, only a 500 on an add stores an error, with the HTTP code as
                // its code and no response body.
                case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                    if (!orderGiftCard.isRemoved()) {
                        String errorMessage = Controller.getInstance().getString(R.string.error_payment_gift_card_removal);
                        ArrayList<ErrorState> errors = new ArrayList<>();
                        ErrorState errorState = new ErrorState("network", String.valueOf(request.getResponseCode()), errorMessage, null, null); // Using http code as code here
                        errors.add(errorState);
                        orderGiftCard.updateServerFields(orderGiftCard.getServerUid(), "network", errors, now, false, action.getCallingContext());
                        allGiftCards.remove(orderGiftCard.getUid());
                        continue;
                    }
                } break;
                default: {
                    authority.handleUnexpectedResponse(action, request);
                    return;
                }
            }
        }

        // No request returned a usable order, for example because every card was skipped. In that
        // case the current order is fetched so the reconciliation below still runs. A null fetch
        // ends the sync.
        if (orderResponseJSON == null) {
            // Nothing was synced, fetch the current order instead
            orderResponseJSON = ATGGetCurrentOrderAPI.fetchCurrentOrder(action);
            if (orderResponseJSON == null) return;
        }

        // The order-level fields are applied first. A false first flag means the action has
        // already been concluded, so the sync returns.
        boolean[] response = ATGGetCurrentOrderAPI.applyOrderJson(checkoutOrder, orderResponseJSON, action);
        if (!response[0]) return;
        if (response[1]) somethingChanged = true;

        // This reconciles each local card against the final order JSON. Only cards still in the
        // two maps can be reset.
        if (applyPaymentGroups(orderResponseJSON, allCards, allGiftCards, action, now)) somethingChanged = true;

        // The order is marked changed once, after all card and order updates, and only if any step
        // reported a change.
        if (somethingChanged) DataObjectStatus.markChanged(checkoutOrder, action.getCallingContext());
        action.succeed();
    }

    /**
     * Walks the order's paymentGroups, applies each one to a local card, and removes every applied
     * card that is not removed from the given map. Cards left in the maps are reset unless they
     * were modified after nowDate. Returns whether anything changed. If an apply helper fails the
     * action, it returns at once and skips the reset.
     */
    static boolean applyPaymentGroups(@NonNull JSONObject orderResponseJSON, @NonNull Map<String, OrderCreditCard> orderCreditCards, @NonNull Map<String, OrderGiftCard> orderGiftCards, @NonNull AuthAction action, @NonNull Date nowDate) {
        boolean somethingChanged = false;

        // These empty instances serve only as factories for new order cards when a server group
        // has no local counterpart.
        OrderCreditCard orderCreditCardForMatching = OrderCreditCard.create(action.getDataObject());
        OrderGiftCard orderGiftCardForMatching = OrderGiftCard.create(action.getDataObject());
        Order order = new Order(action.getDataObject()).getCurrentOrder();

        new ProfileCreditCard(action.getDataObject()).findAll(null);
        List<ProfileGiftCard> profileGiftCardList = ProfileGiftCard.create(action.getDataObject()).findAll(null);

        boolean arrayExists = false;

        // The labelled block lets a missing paymentGroups array skip the walk while still running
        // both reset loops below.
        outer: {
            JSONArray paymentGroups = JsonUtil.getJSONArray(orderResponseJSON, "paymentGroups");
            if (paymentGroups == null) break outer;
            // Records that the server listed payment groups at all. Without the array, the reset
            // loops touch only removed cards, so a response lacking the field does not wipe active
            // cards.
            arrayExists = true;

            for (int i = 0; i < paymentGroups.length(); i++) {
                JSONObject paymentGroup = JsonUtil.getJSONObjectAt(paymentGroups, i);
                if (paymentGroup == null) {
                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Unexpected type in paymentGroups: " + paymentGroups);
                    continue;
                }

                String uid = JsonUtil.getString(paymentGroup, "id");
                if (uid == null) {
                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Missing id from paymentGroup: " + paymentGroup);
                    continue;
                }

                String paymentMethodStr = JsonUtil.getString(paymentGroup, "paymentMethod");
                PaymentMethodType paymentMethodType = PaymentMethodType.fromKey(paymentMethodStr);
                if (paymentMethodType == null) {
                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "Unrecognized payment method: " + paymentMethodStr);
                    continue;
                }

                switch (paymentMethodType) {
                    case CREDIT_CARD: {
                        // Each credit-card group is applied to the order's credit card, or to a
                        // new one created for the order when it has none.
                        OrderCreditCard fullPaymentMethod = order.getCreditCard();
                        if (fullPaymentMethod == null) {
                            fullPaymentMethod = orderCreditCardForMatching.createForOrder(order.getUid());
                        }

                        boolean[] result = applyCreditCardPaymentGroup(fullPaymentMethod, nowDate, paymentGroup, action);
                        if (!result[0]) return somethingChanged;
                        if (result[1]) somethingChanged = true;
                        // An applied card is taken out of the map so it escapes the reset. A
                        // removed card stays in the map and is reset below.
                        if (!fullPaymentMethod.isRemoved()) {
                            orderCreditCards.remove(fullPaymentMethod.getUid());
                        }
                    } break;

                    case GIFT_CARD: {
                        OrderGiftCard fullPaymentMethod = null;
                        // A gift card group is matched to a local card by its server uid. When
                        // none matches, a new order gift card is made for this order.
                        for (OrderGiftCard orderGiftCard : orderGiftCards.values()) {
                            if (Objects.equals(orderGiftCard.getServerUid(), uid)) {
                                fullPaymentMethod = orderGiftCard;
                                break;
                            }
                        }

                        if (fullPaymentMethod == null) {
                            fullPaymentMethod = orderGiftCardForMatching.withOrderUid(order.getUid());
                        }

                        boolean[] result = applyGiftCardPaymentGroup(fullPaymentMethod, profileGiftCardList, nowDate, paymentGroup, action);
                        if (!result[0]) return somethingChanged;
                        if (result[1]) somethingChanged = true;
                        if (!fullPaymentMethod.isRemoved()) {
                            orderGiftCards.remove(fullPaymentMethod.getUid());
                        }
                    } break;

                    default: {
                        // The payment method type with ordinal 2 is not handled yet
                        if (paymentMethodType.ordinal() == 2) {
                            Logger.e("ATGCheckoutPaymentMethodSyncAPI", "We should handle this if we get it");
                        }
                    } break;
                }
            }
        }

        // Cards missing from the response are reset, unless they were modified after this sync started
        for (OrderCreditCard orderCreditCard : orderCreditCards.values()) {
            Date d = orderCreditCard.getEffectiveTimestamp();
            // A card changed after the sync began keeps its local state. For example, with the
            // sync starting at 10:00 and a card edited at 10:02, the card is left untouched.
            if (d != null && d.getTime() > nowDate.getTime()) continue;

            // A card is reset when the server listed groups without this one, or when the card was
            // removed locally. Only a card that is not removed is marked changed, and only such a
            // card counts toward the result.
            if (arrayExists || orderCreditCard.isRemoved()) {
                orderCreditCard.resetServerState();
                if (!orderCreditCard.isRemoved()) {
                    somethingChanged = true;
                    DataObjectStatus.markChanged(orderCreditCard, action.getCallingContext());
                }
            }
        }

        // Same for gift cards
        for (OrderGiftCard orderCreditCard : orderGiftCards.values()) {
            // Gift cards use the earliest timestamp for the same check that credit cards make with
            // the effective timestamp.
            Date d = orderCreditCard.getEarliestTimestamp();
            if (d != null && d.getTime() > nowDate.getTime()) continue;

            if (arrayExists || orderCreditCard.isRemoved()) {
                orderCreditCard.resetServerState();
                if (!orderCreditCard.isRemoved()) {
                    somethingChanged = true;
                    DataObjectStatus.markChanged(orderCreditCard, action.getCallingContext());
                }
            }
        }

        return somethingChanged;
    }

    @NonNull
    private static boolean[] applyCreditCardPaymentGroup(@NonNull OrderCreditCard orderCreditCard, @NonNull Date nowDate, @NonNull JSONObject paymentGroup, @NonNull AuthAction action) {
        boolean somethingChanged = false, result = false;

        JSONObject billing = JsonUtil.getJSONObject(paymentGroup, "billingAddress");
        if (billing == null) {
            action.fail(new AppError(action.getSessionKey(), "missing_billing_address_in_response", "Missing billing address from paymentGroup " + paymentGroup.toString(), false));
            return new boolean[]{result, somethingChanged};
        }

        JSONObject creditCard = JsonUtil.getJSONObject(paymentGroup, "creditCard");
        if (creditCard == null) {
            action.fail(new AppError(action.getSessionKey(), "missing_credit_card_in_response", "Missing credit card from paymentGroup " + paymentGroup.toString(), false));
            return new boolean[]{result, somethingChanged};
        }

        String xMonth = JsonUtil.getString(creditCard, "expirationMonth");
        String xYear = JsonUtil.getString(creditCard, "expirationYear");
        String xNumber = JsonUtil.getString(creditCard, "cardNumber");
        String xProfileCardId = JsonUtil.getString(creditCard, "profileCardId");
        CreditCardType xType = CreditCardType.fromKey(JsonUtil.getString(creditCard, "cardType"));

        String bFirstName = JsonUtil.getString(billing, "firstName");
        String bLastName = JsonUtil.getString(billing, "lastName");
        String bAddress1 = JsonUtil.getString(billing, "address1");
        String bAddress2 = JsonUtil.getString(billing, "address2");
        String bCity = JsonUtil.getString(billing, "city");
        String bState = JsonUtil.getString(billing, "state");
        String bCountry = JsonUtil.getString(billing, "country");
        String bPostalCode = JsonUtil.getString(billing, "postalCode");
        // The stored phone number is built from the billing areaCode and phone fields by
        // ATGAPI.resolvePhoneNumber.
        String bPhoneNumber = ATGAPI.resolvePhoneNumber(JsonUtil.getString(billing, "areaCode"), JsonUtil.getString(billing, "phone"));
        Currency xAmount = Currency.fromDouble(JsonUtil.getDouble(paymentGroup, "amount"));

        // The profile card is found through the server's profileCardId. If no profile card is
        // found, only a warning is logged, and the order card's own values and the server values
        // take its place below.
        ProfileCreditCard profileCreditCard = new ProfileCreditCard(action.getDataObject()).findByServerUid(xProfileCardId);
        if (profileCreditCard == null) {
            Logger.w("ATGCheckoutPaymentMethodSyncAPI", "Profile credit card could not be located based on profileCardId (the profile card's server id) returned by ATG.");
        }

        // A card with no timestamp is treated as modified at nowDate, so it passes the check and
        // receives the server state.
        Date modificationDate = orderCreditCard.getEffectiveTimestamp() != null ? orderCreditCard.getEffectiveTimestamp() : nowDate;
        if (modificationDate == null || modificationDate.getTime() <= nowDate.getTime()) {
            // Only apply the server state if the card was not modified after this sync started
            String ccName = null, ccNumber = null, ccWallet = null;
            CreditCardType ccCardType = null;
            String ccUid = null;
            if (profileCreditCard != null) {
                ccUid = profileCreditCard.getUid();
                // Description and the getExpiryDate value come from the profile card, falling back
                // to the order card.
                ccName = profileCreditCard.getCardDescription();
                ccWallet = profileCreditCard.getExpiryDate();
                ccNumber = profileCreditCard.getHolderName();
                ccCardType = profileCreditCard.getCardType();
            }

            String ouUid = JsonUtil.getString(paymentGroup, "id");

            if (ccName == null) ccName = orderCreditCard.getCardDescription();
            if (ccWallet == null) ccWallet = orderCreditCard.getExpiryDate();

            // The number comes first from the profile card, then from the order card, and only
            // last from the server's masked cardNumber.
            if (ccNumber != null) {
                // The profile card's number takes precedence
            } else if (orderCreditCard.getHolderName() != null) {
                ccNumber = orderCreditCard.getHolderName();
            } else {
                ccNumber = xNumber;
            }

            // The card type follows the same order: profile card, then order card, then the
            // server's cardType.
            if (ccCardType == null) {
                ccCardType = orderCreditCard.getCardType();
                if (ccCardType == null) ccCardType = xType;
            }

            String walletType = JsonUtil.getString(paymentGroup, "walletType");

            ArrayList<ErrorState> errors = new ArrayList<>(); // Server tells us it is good
            // An empty error list clears any earlier errors on the card. updateDetails reports
            // whether a stored value changed, and that becomes the second flag.
            somethingChanged = orderCreditCard.updateDetails(ouUid, ccUid, ccName, xMonth, xYear, ccWallet, ccNumber, ccCardType, walletType, xAmount, bFirstName, bLastName, bAddress1, bAddress2, bCity, bState, bCountry, bPostalCode, bPhoneNumber, "network", errors, nowDate, true, action.getCallingContext());
        }

        // Success is reported even when a newer local modification skipped the update.
        result = true;
        return new boolean[]{result, somethingChanged};
    }

    @NonNull
    private static boolean[] applyGiftCardPaymentGroup(@NonNull OrderGiftCard orderGiftCard, @NonNull List<ProfileGiftCard> profileGiftCardList, @NonNull Date nowDate, @NonNull JSONObject paymentGroup, @NonNull AuthAction action) {
        boolean somethingChanged = false, result = false;

        JSONObject giftCard = JsonUtil.getJSONObject(paymentGroup, "giftCard");
        if (giftCard == null) {
            action.fail(new AppError(action.getSessionKey(), "missing_gift_card_in_response", "Missing gift card from paymentGroup " + paymentGroup.toString()));
            return new boolean[]{result, somethingChanged};
        }

        Currency xAppliedAmount = Currency.fromDouble(JsonUtil.getDouble(giftCard, "giftCardAppliedAmount"));
        Currency xBalanceAmount = Currency.fromDouble(JsonUtil.getDouble(giftCard, "amountAvailable"));
        String xNumber = JsonUtil.getString(giftCard, "giftCardNumber");
        String xProfileGiftCardId = JsonUtil.getString(giftCard, "giftCardId");

        ProfileGiftCard profileGiftCard = null;
        // An exact giftCardId match wins and ends the search, even over an earlier mask match.
        // Otherwise the first card whose code matches the masked number is kept. A second mask
        // match logs an error and stops the search. For example, the list [mask match X, mask
        // match Y, id match Z] keeps X.
        for (ProfileGiftCard r : profileGiftCardList) {
            if (xProfileGiftCardId != null && xProfileGiftCardId.equals(r.getServerUid())) {
                profileGiftCard = r;
                break;
            } else if (ATGAPI.matchesMask(r.getCode(), xNumber)) {
                if (profileGiftCard != null) {
                    Logger.e("ATGCheckoutPaymentMethodSyncAPI", "More than one match for payment method, is a dark day indeed");
                    break;
                }
                profileGiftCard = r;
            }
        }

        // A gift card with no timestamp counts as modified at nowDate, so it is updated. One
        // changed after nowDate keeps its local values.
        Date modificationDate = orderGiftCard.getEarliestTimestamp() != null ? orderGiftCard.getEarliestTimestamp() : nowDate;
        if (modificationDate == null || modificationDate.getTime() <= nowDate.getTime()) {
            // Only apply the server state if the card was not modified after this sync started
            String ccNumber = null;
            String ccUid = null;
            if (profileGiftCard != null) {
                ccNumber = profileGiftCard.getCode();
                ccUid = profileGiftCard.getUid();
            }

            String ouUid = JsonUtil.getString(paymentGroup, "id");

            // The number comes from the profile card, then from the order card's code, and only
            // last from the server's masked giftCardNumber.
            if (ccNumber == null) {
                if (orderGiftCard.getCode() != null) {
                    ccNumber = orderGiftCard.getCode();
                } else {
                    ccNumber = xNumber;
                }
            }

            ArrayList<ErrorState> errors = new ArrayList<>(); // Server tells us it is good

            String xProfileUid = null;
            // The profile card's getLastFourDigits value is passed as xProfileUid and stays null
            // without a profile match.
            if (profileGiftCard != null) xProfileUid = profileGiftCard.getLastFourDigits();

            // The applied amount comes from the server. When xAppliedAmount is null, the gift card
            // keeps its current amount. An empty error list clears earlier errors, and
            // updateFields reports whether anything changed.
            somethingChanged = orderGiftCard.updateFields(ouUid, ccUid, ccNumber, xProfileUid, xBalanceAmount, xAppliedAmount != null ? xAppliedAmount : orderGiftCard.getAmount(), "network", errors, nowDate, true, action.getCallingContext());
        }

        // Success is reported even when a newer local modification skipped the update.
        result = true;
        return new boolean[]{result, somethingChanged};
    }

}
