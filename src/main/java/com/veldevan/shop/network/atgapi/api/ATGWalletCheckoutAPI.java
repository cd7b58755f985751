/*
 * Submits the current draft order through the wallet order-submit endpoint and folds the finalized
 * order the server returns back into local data. submit checks for a current order and an ATG
 * authority, then builds one POST from the wallet shipping address (or the action's order shipping
 * address), the wallet billing address, the encrypted payment token and, if enabled, gift details.
 * After a 200 response it checks the returned order state, attaches any matching rural-address
 * error to the selected shipping method and applies the order JSON. Only then are the authority
 * token cleared, an order history sync dispatched and the draft order cleared, so every earlier
 * failure leaves those untouched.
 */
package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.GiftMessage;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderSelectedShippingMethod;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.network.atgapi.action.WalletOrderSubmitAction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * This class handles the native wallet calls to ATG resulting in a successful checked out order
 */
public class ATGWalletCheckoutAPI
{
    /**
     * This method will submit the current draft order to the ATG wallet checkout API
     */
    public static void submit(@NonNull WalletOrderSubmitAction action)
    {
        final Date timestamp = new Date();

        // Get the current working shopping bag for this datadispatcher
        final Order bag = new Order(action.getDataObject());
        // Fails before any network work when there is no current order, because the gift fields
        // and the later update both read the draft order.
        if (!bag.hasCurrentOrder()) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_shopping_bag"));
            return;
        }
        final Order draftOrder = bag.getCurrentOrder();

        // This is an ATG only call
        final Authority authority = action.getAuthority();
        // The ATG-specific type is needed for the locale query, the URL building and the token
        // reset after checkout; other authorities fail here.
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        final ATGAuthority atgAuthority = (ATGAuthority)authority;

        final String localeQuery = atgAuthority.buildLocaleQuery(action, null, false, true);
        // A null locale query ends the submit without calling failWithError here.
        if (localeQuery == null) {
            return;
        }

        final String urlString = "order/walletordersubmit?" + localeQuery;
        URL url = atgAuthority.buildApiUrl(urlString);
        if (url == null) {
            action.failWithError(new AppError(action.getSessionKey(), "invalid_url", urlString, true));
            return;
        }
        HttpRequest request = new HttpRequest(url);

        authority.addHeaders(request, action);

        //pass along any shipping address selection from the wallet
        UserAddress shippingAddress = action.getShippingAddress();
        // Shipping fields from the wallet address are written first; the block below fills them
        // from the order shipping address only when the wallet supplied none.
        ATGAPI.populateShipAddress(shippingAddress, request, false);

        final OrderShippingAddress orderShippingAddress = action.getOrderShippingAddress();

        if (shippingAddress == null && orderShippingAddress != null) {
            String shippingFirstName = orderShippingAddress.getFirstName();
            String shippingLastName = orderShippingAddress.getLastName();
            String shippingFullName = orderShippingAddress.getFullName();
            // A non-empty full name replaces the separate name fields. It splits at the first
            // space, so "Ana Maria Lopez" gives first "Ana" and last "Maria Lopez", while "Cher"
            // gives first "Cher" and keeps the stored last name.
            if (!TextUtils.isEmpty(shippingFullName)) {
                if (shippingFullName.contains(" ")) {
                    String[] shippingNames = shippingFullName.split(" ", 2);
                    shippingFirstName = shippingNames[0];
                    shippingLastName = shippingNames[1];
                } else {
                    shippingFirstName = shippingFullName;
                }
            }
            // Element 0 of the split phone is sent as the number and element 1 as the area code,
            // the same mapping used for billing below.
            String[] phoneWithExtension = ATGAPI.splitPhoneNumber(orderShippingAddress.getAddressLine3());
            request.setPostParam(phoneWithExtension[0], "shipPhoneNumber");
            request.setPostParam(phoneWithExtension[1], "shipAreaCode");
            request.setPostParam(shippingFirstName, "shipFirstName");
            // shipLastName is left out entirely when empty, not sent as a blank value.
            if(!TextUtils.isEmpty(shippingLastName)) {
                request.setPostParam(shippingLastName, "shipLastName");
            }
            request.setPostParam(orderShippingAddress.getAddressLine1(), "shipAddress1");
            request.setPostParam(orderShippingAddress.getAddressLine2(), "shipAddress2");
            request.setPostParam(orderShippingAddress.getCity(), "shipCity");
            String shippingState = orderShippingAddress.getState();
            // The state code is upper-cased; a null state is passed through as null.
            request.setPostParam( shippingState == null ? null : shippingState.toUpperCase(), "shipState");
            request.setPostParam(orderShippingAddress.getPostalCode(), "shipPostalCode");
            request.setPostParam(orderShippingAddress.getEmail(), "shipEmail");
            request.setPostParam(orderShippingAddress.getCountryCode(), "shipCountry");
        }
        UserAddress billingAddress = action.getBillingAddress();

        String billingFirstName = billingAddress.getName() == null ? null : billingAddress.getName().trim();
        String billingLastName = "";
        // Billing name parsing is checked in this order: space, encoded comma, encoded space,
        // comma. "Ana Lopez" gives first "Ana" and last "Lopez"; the comma forms are read as
        // last-then-first, so "Lopez,Ana" gives first "Ana" and last "Lopez". A single word such
        // as "Ana" ends up as both first and last name.
        if (!TextUtils.isEmpty(billingFirstName)) {
            if (billingFirstName.contains(" ")) {
                String[] billingNames = billingFirstName.split(" ", 2);
                billingFirstName = billingNames[0];
                billingLastName = billingNames[1];
            } else if (billingFirstName.contains("%2C")) {
                String[] billingNames = billingFirstName.split("%2C", 2);
                billingFirstName = billingNames[1];
                billingLastName = billingNames[0];
            } else if (billingFirstName.contains("%20")) {
                String[] billingNames = billingFirstName.split("%20", 2);
                billingFirstName = billingNames[0];
                billingLastName = billingNames[1];
            } else if (billingFirstName.contains(",")) {
                String[] billingNames = billingFirstName.split(",", 2);
                billingFirstName = billingNames[1];
                billingLastName = billingNames[0];
            } else {
                billingLastName = billingFirstName;
            }
        } else {
            // A null or blank billing name sends empty strings for both name fields.
            billingFirstName = "";
        }
        String[] billingPhoneWithExtension = ATGAPI.splitPhoneNumber(billingAddress.getPhoneNumber());
        request.setPostParam(billingPhoneWithExtension[0], "billPhoneNumber");
        request.setPostParam(billingPhoneWithExtension[1], "billAreaCode");
        request.setPostParam(billingFirstName, "billFirstName");
        request.setPostParam(billingLastName, "billLastName");
        request.setPostParam(billingAddress.getAddress1(), "billAddress1");
        request.setPostParam(billingAddress.getAddress2(), "billAddress2");
        request.setPostParam(billingAddress.getLocality(), "billCity");
        request.setPostParam(billingAddress.getAdministrativeArea().toUpperCase(), "billState");
        request.setPostParam(billingAddress.getPostalCode(), "billPostalCode");
        request.setPostParam(billingAddress.getCountryCode().toUpperCase(), "billCountry");

        // isShortCheckout mirrors whether the wallet billing address is used as the shipping
        // address.
        request.setPostParam(action.isSameAsBilling() ? "true" : "false", "isShortCheckout");

        request.setPostParam(action.getPaymentToken(),"encryptedPaymentData");
        request.setPostParam("androidPay", "walletType");
        request.setPostParam("shopapp", "origin");

        // Gift fields are sent only when the config enables checkout gifting; isGift always goes
        // out then, and each gift text field only when non-null.
        if (Config.getInstance().isCheckoutGiftingEnabled()) {
            request.setPostParam(String.valueOf(draftOrder.isGift()), "isGift");
            final GiftMessage gift = draftOrder.getGiftMessage();
            if (gift != null) {
                if (gift.getSender() != null) {
                    request.setPostParam(gift.getSender(), "giftFromName");
                }
                if (gift.getRecipient() != null) {
                    request.setPostParam(gift.getRecipient(), "giftToName");
                }
                if (gift.getMessage() != null) {
                    request.setPostParam(gift.getMessage(), "giftMessage");
                }
            }
        }

        request.send();
        // Any status other than 200 goes to the authority's unexpected-response handling and
        // nothing local is changed.
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, request);
            return;
        }

        //Parse the order JSON
        ArrayList<String> orderErrors = new ArrayList<>();
        // The parser fills orderErrors with error messages from the response while returning the
        // order object; a null result ends the submit.
        final JSONObject orderJson = ATGGetCurrentOrderAPI.parseOrderResponse(request, action, "read finalized order", orderErrors);
        if (orderJson == null) {
            return;
        }

        // Ensure the new order has a valid state
        final OrderState orderState = OrderState.fromValueOrDefault(JsonUtil.getString(orderJson, "state"), null);
        // An unrecognised or missing state maps to null through the null default and fails;
        // INCOMPLETE also fails, since the order was not finalized.
        if (orderState == null) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_order_state_in_response", request));
            return;
        }
        if (orderState == OrderState.INCOMPLETE) {
            action.failWithError(new AppError(action.getSessionKey(), "order_state_incomplete", request));
            return;
        }

        // If the ATG checkout API returned errors matching a rural address error, apply them to the
        // selected shipping method on the draft order
        ArrayList<ErrorState> errorStates = new ArrayList<>();
        // Only the first error message is used. For each configured rural-address prefix it starts
        // with, the message and error states are written onto the selected shipping method and
        // that method is set again on the current order; several matching prefixes repeat the same
        // update.
        if (orderErrors.size() > 0) {
            final String errorMessage = orderErrors.get(0);
            errorStates.add(new ErrorState("network", "", errorMessage, null, null));
            for (final String errorPrefix : Config.getInstance().getAtgRuralAddressErrorMatches()) {
                if (errorMessage.startsWith(errorPrefix)) {
                    final OrderSelectedShippingMethod selectedShippingMethod = draftOrder.getSelectedShippingMethod();
                    selectedShippingMethod.update(selectedShippingMethod.getShippingMethodServerUid(), errorMessage, "network", errorStates, selectedShippingMethod.getTimestamp(), true, action.getCallingContext());
                    bag.getCurrentOrder().setShippingMethod(selectedShippingMethod.getShippingMethod(), action.getCallingContext());
                }
            }
        }

        // Update the draft order
        if (!ATGGetCurrentOrderAPI.applyOrderJson(draftOrder, orderJson, action)[0]) {
            // The first element of the result is false when the order JSON could not be applied,
            // which stops before the token and draft order are cleared.
            return;
        }

        // Draft order will no longer be the draft order
        atgAuthority.setToken(null);

        //refresh the profile order history
        AuthAction authAction = new AuthAction(AuthAction.AuthActionType.OrderDetails, action.getDataObject(), action.getCallingContext(), null);
        // The history sync runs under its own action with no callback, so its outcome does not
        // affect this submit.
        ATGOrderHistorySyncAPI.dispatchSync(authAction);

        //Clear the shopping bag
        draftOrder.clear(true, action.getCallingContext());

        // Success is reported only after the draft order has been cleared.
        action.succeed();
    }
}
