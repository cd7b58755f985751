/*
 * Fetches the shopper's current order from the ATG API, turns the JSON reply into an order node or
 * recorded errors, and copies that node onto the local Order. fetchCurrentOrder sends the HTTP
 * request and hands a 200 reply to handleOrderResponse. handleOrderResponse returns the "order"
 * node, or returns null after failing the action, adding ErrorStates, or updating local items,
 * cards and addresses. applyOrderJson and checkOrderChanged take such a node and first call
 * resetMismatchedOrder, which zeroes and re-pushes local items when the server's order id differs
 * from the stored one. Both return a two-flag array: whether processing went through, and whether
 * local data changed. extractMatchingOrder and parseOrderResponse give lighter ways to pull the
 * order node out of a reply.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderCreditCard;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.OrderSelectedShippingMethod;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields. All state lives in the AuthAction, the Order model
 * objects passed in, and the Config and Controller singletons looked up on each call.
 */
public class ATGGetCurrentOrderAPI {
    /**
     * Fetches the current order; the response is handled by {@link #handleOrderResponse}.
     */
    @Nullable
    public static JSONObject fetchCurrentOrder(@NonNull AuthAction action) {
        // Only an ATGAuthority can build the locale query and the API URL used below. Any other
        // authority fails the action with "wrong_authority" and returns null before any request is
        // made.
        final Authority authority = action.getAuthority();
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return null;
        }
        final ATGAuthority atgAuthority = (ATGAuthority) authority;

        // A null query returns null without calling failWithError here, so this method itself
        // reports nothing for that case.
        String query = atgAuthority.buildLocaleQuery(action, null, false, true);
        if (query == null) {
            return null;
        }
        // For a query string q the path becomes "order/currentorder?q", and buildApiUrl resolves
        // it into a full URL.
        final String pathSegment = "order/currentorder?" + query;
        final URL url = atgAuthority.buildApiUrl(pathSegment);
        if (url == null) {
            // The unbuildable path segment is carried in the error, so the failure shows which URL
            // could not be formed.
            action.failWithError(new AppError(action.getSessionKey(), "invalid_url", pathSegment, true));
            return null;
        }

        HttpRequest request = new HttpRequest(url);
        // Headers are added through the generic Authority interface before send(), so they go out
        // with the request.
        authority.addHeaders(request, action);
        request.send();

        final int response = request.getResponseCode();
        // A 200 status parses the body, and a 204 means there is no current order, so the action
        // succeeds with a null result. Every other status goes to the authority's generic handler,
        // which concludes the action as it sees fit.
        switch (response) {
            case HttpURLConnection.HTTP_OK:
                // With responseExpected false, handleOrderResponse only parses the JSON and
                // returns the whole reply object. The empty error list and the null order, item
                // and timestamp are never read on this path.
                return handleOrderResponse(request, action, false, "get order", new ArrayList<>(), null, null, null);
            case HttpURLConnection.HTTP_NO_CONTENT:
                action.succeed();
                return null;
            default:
                authority.handleUnexpectedResponse(action, request);
                return null;
        }
    }


    /**
     * Returns the "order" node only when it has an "id" and either the local order has no server
     * uid yet or the two ids are equal. For example, local null with server "A" returns the node,
     * and local "A" with server "B" returns null. Unlike the other parse methods, it never fails
     * the action.
     */
    @Nullable
    static JSONObject extractMatchingOrder(@NonNull JSONObject responseJson, @NonNull Order orderToMatch) {
        final JSONObject orderJson = JsonUtil.getJSONObject(responseJson, "order");
        if (orderJson == null) {
            return null;
        }

        final String serverUid = JsonUtil.getString(orderJson, "id");
        if (serverUid == null) {
            return null;
        }

        // Only proceed if the response matches the order
        if (orderToMatch.getServerUid() == null || serverUid.equals(orderToMatch.getServerUid())) {
            return orderJson;
        } else {
            return null; // Order uids do not match
        }
    }

    /**
     * Returns true only when the order already holds a server uid that differs from serverUid. A
     * null stored uid, or an equal one, leaves the order untouched and returns false. A null
     * serverUid with a stored uid counts as a mismatch, because equals(null) is false.
     */
    private static boolean resetMismatchedOrder(@Nullable String serverUid, @NonNull Order order, @NonNull AuthAction action) {
        final String orderServerUid = order.getServerUid();
        if (orderServerUid == null || orderServerUid.equals(serverUid)) {
            // No stored uid, or it matches the server's
            return false;
        } else {
            Logger.d("ATGGetCurrentOrderAPI", "Found mismatched Order.serverUid");
            // The stored order no longer matches the server's current order: its items' ids name
            // the old order's lines, so they go and the push below adds the items anew
            for (OrderItem item : order.findAllItems()) {
                // Each item gets quantity 0 and null in the slot where the out-of-stock path
                // passes the item's server uid, which drops the link to the old order line. The
                // item keeps its own timestamp, and false takes the place of the synced flag.
                item.updateQuantity(null, 0, "network", new ArrayList<>(), item.getTimestamp(), false, action.getCallingContext());
            }
            // The push runs only after the loop has zeroed every item, so the bag sent to the
            // server already reflects the cleared lines. It goes through the current bag of a new
            // Order built from this one.
            new Order(order).getCurrentBag().syncToServer(true, action.getCallingContext(), null, true, null);
            return true;
        }
    }

    /**
     * Returns the "order" node only when the reply parses, "result" equals "success", and the node
     * exists. Otherwise it returns null, and it fails the action unless parsing itself returned
     * null. A non-empty "error" is appended to errorMessages even when the result is a success.
     */
    @Nullable
    static JSONObject parseOrderResponse(@NonNull HttpRequest request, @NonNull AuthAction action, @NonNull String context, @NonNull List<String> errorMessages) {
        JSONObject responseJson = ATGAPI.parseJsonObject(request, action);
        if (responseJson == null) {
            return null;
        }

        String errorMessage = JsonUtil.getString(responseJson, "error");
        if (errorMessage != null && !errorMessage.isEmpty()) {
            final Set<String> outOfStockErrorMessages = Config.getInstance().getAtgOutOfStockErrorMessages();
            final Set<String> outOfStockSku = Config.getInstance().getAtgOutOfStockSpecificSkuErrorMessageExcerpts();
            final List<String> itemLimitExcertps = Config.getInstance().getAtgItemLimitReachedExcerpts();
            // Out-of-stock messages must match exactly, while SKU-specific and item-limit excerpts
            // match as substrings. Any match replaces the server text with the single localized
            // item-unavailable message.
            if (outOfStockErrorMessages.contains(errorMessage) ||
                    StringUtil.containsAny(errorMessage, outOfStockSku)||
                    StringUtil.containsAny(errorMessage, itemLimitExcertps)) {
                errorMessage = Controller.getInstance().getString(R.string.item_unavailable_message);
            }
            errorMessages.add(errorMessage);
        } else {
            // An empty error string is normalised to null, so it is neither reported nor used as
            // the failure text below.
            errorMessage = null;
        }

        final String error2 = JsonUtil.getString(responseJson, "result");
        // A missing "result" also fails here, because Objects.equals(null, "success") is false.
        // The failure text is the possibly localized message with HTML stripped, or the session
        // key when there is no message.
        if (!Objects.equals(error2, "success")) {
            AppError error = new AppError(errorMessage != null ? StringUtil.stripHtml(errorMessage) : action.getSessionKey(), "api_returned_failure", request);
            action.failWithError(error);
            return null;
        }

        // The response must contain the order node
        final JSONObject orderJson = JsonUtil.getJSONObject(responseJson, "order");
        if (orderJson == null) {
            action.failWithError(new AppError(action.getSessionKey(), null, "missing_order_in_response",
                    "Missing order in " + context, request));
            return null;
        }
        return orderJson;
    }

    /**
     * With responseExpected false, the parsed reply itself is returned. With it true, a reply
     * whose "error" is non-empty or whose "result" isn't "success" is turned into side effects,
     * and every branch of that path returns null. A successful reply refreshes item review flags
     * and returns its "order" node, and the action fails when that node is missing.
     */
    @Nullable
    static JSONObject handleOrderResponse(@NonNull HttpRequest request, @NonNull AuthAction action, boolean responseExpected, @NonNull String context,
                                          @NonNull List<ErrorState> errorStates, @Nullable Order order, @Nullable OrderItem orderItem, @Nullable Date timestamp) {
        final JSONObject responseJson = ATGAPI.parseJsonObject(request, action);
        if (responseJson == null) {
            return null;
        }

        // orderJson starts as the whole reply, so the responseExpected false path falls straight
        // through to the null check and returns it.
        JSONObject orderJson = responseJson;
        if (responseExpected) {
            JSONObject orderJson2 = JsonUtil.getJSONObject(responseJson, "order");
            final String error = JsonUtil.getString(responseJson, "error");
            // Either signal alone routes to failure handling. For example, result "success" with
            // error "X" fails, and so does no error with a missing result.
            if ((error != null && !error.isEmpty()) || !"success".equals(JsonUtil.getString(responseJson, "result"))) {
                // Anything in order?
                String resultError = null;
                JSONArray commerceItems = JsonUtil.getJSONArray(orderJson2, "commerceItems");
                // Per-item out-of-stock marking needs the local order, the request timestamp, an
                // order node and its commerceItems array. If any of them is missing, the loop is
                // skipped and handling falls to the error text and codes.
                if (order != null && timestamp != null && orderJson2 != null && commerceItems != null) {
                    // Look for items reported as unavailable
                    for (int i = 0; i < commerceItems.length(); ++i) {
                        JSONObject commerceItem = JsonUtil.getJSONObjectAt(commerceItems, i);
                        if (commerceItem != null) {
                            // Item specific error?
                            final Boolean skuAvailable = JsonUtil.getBoolean(commerceItem, "skuAvailable");
                            // Only an explicit false marks an item; a missing skuAvailable flag
                            // leaves the item alone.
                            if (skuAvailable != null && !skuAvailable) {
                                // Find out which item it was
                                final JSONObject auxData = JsonUtil.getJSONObject(commerceItem, "auxiliaryData");
                                final JSONObject prodDetails = JsonUtil.getJSONObject(auxData, "prodDetails");
                                final JSONObject skuSummary = JsonUtil.getJSONObject(auxData, "skuSummary");
                                final String productServerUid = JsonUtil.getString(prodDetails, "id");
                                // Only the trailing segment of the SKU id is kept, and that form
                                // is what gets passed to find together with the product id.
                                final String skuServerUid = ATGAPI.getLastSegment(JsonUtil.getString(skuSummary, "id"));
                                // Found?
                                if (auxData != null && prodDetails != null && skuSummary != null && productServerUid != null && skuServerUid != null) {
                                    // Set the error state
                                    OrderType orderType = OrderType.fromString(JsonUtil.getString(commerceItem, "itemDeliveryType"));
                                    // find receives the order uid, product uid, SKU uid and the
                                    // item's delivery type parsed from itemDeliveryType.
                                    OrderItem match = new OrderItem(action.getDataObject()).find(
                                            order.getUid(), productServerUid, skuServerUid, orderType);
                                    String name = match != null ? match.getName() : null;
                                    // Items with no local match, or with a match that has no name,
                                    // are skipped and produce no message.
                                    if (name != null) {
                                        String error2 = String.format(Locale.getDefault(), Controller.getInstance().getString(R.string.item_not_available_in_u_message_fmt), name);
                                        ArrayList<ErrorState> itemErrors = new ArrayList<>();
                                        itemErrors.add(new ErrorState("network", "out_of_stock", error2, "quantity", null));
                                        // An item without its own timestamp takes the request's
                                        // timestamp, so the comparison below passes for it.
                                        Date itemTimestamp = match.getTimestamp();
                                        if (itemTimestamp == null) {
                                            itemTimestamp = timestamp;
                                        }
                                        // Only items not modified after the request are zeroed.
                                        // For example, an item stamped 1000 ms with a request at
                                        // 1200 ms is updated, while one stamped 1300 ms keeps its
                                        // newer local edit.
                                        if (itemTimestamp.getTime() <= timestamp.getTime()) {
                                            match.updateQuantity(match.getServerUid(), 0, "network", itemErrors,
                                                    itemTimestamp, match.isSynced(), action.getCallingContext());
                                            // Only the first marked item's message is kept. A
                                            // non-null resultError also skips the error-text
                                            // classification below.
                                            if (resultError == null) {
                                                resultError = error2;
                                            }
                                        }
                                    }
                                } else {
                                    Logger.e("ATGGetCurrentOrderAPI", "No sku for commerce item " + commerceItem.toString());
                                }
                            }
                        }
                    }
                }
                // Server text is classified only when no item was marked. The checks run in order,
                // so the first matching category wins.
                if (resultError == null && error != null) {
                    final Set<String> outOfStockErrorMessages = Config.getInstance().getAtgOutOfStockErrorMessages();
                    final Set<String> outOfStockSku = Config.getInstance().getAtgOutOfStockSpecificSkuErrorMessageExcerpts();
                    // A bag-save failure goes to the authority's onRequestFailed instead of
                    // becoming an ErrorState, and handling stops there.
                    if (StringUtil.containsAny(error, Config.getInstance().getAtgBagSaveFailedErrorMessageExcerpts())) {
                        action.getAuthority().onRequestFailed(action, request, null);
                        return null;
                    } else if (outOfStockErrorMessages.contains(error) ||
                            StringUtil.containsAny(error, outOfStockSku))  {
                        String error2 = Controller.getInstance().getString(R.string.item_unavailable_title);
                        errorStates.add(new ErrorState("network", "out_of_stock", error2, "quantity", null));
                        return null;
                    } else if (StringUtil.containsAny(error, Config.getInstance().getAtgItemLimitReachedExcerpts())) {
                        // Item-limit and already-a-member replies keep the raw server text in
                        // their ErrorState, unlike the out-of-stock case.
                        errorStates.add(new ErrorState("network", "item_limit_reached", error, "quantity", null));
                        return null;
                    } else if (StringUtil.containsAny(error, Config.getInstance().getAtgPracticeAlreadyMemberErrorMessageExcerpts())) {
                        errorStates.add(new ErrorState("network", "already_a_member", error, "quantity", null));
                        return null;
                    } else if (Config.getInstance().getAtgItemRemovalErrorMessages().contains(error)) {
                        // A known item-removal message ends handling with nothing recorded, and
                        // the action is neither failed nor succeeded here.
                        return null;
                    } else {
                        // Unclassified text becomes resultError with HTML stripped, for use in the
                        // unknown-error fallback at the end.
                        resultError = StringUtil.stripHtml(error);
                    }
                }
                // errorCode is read both as an integer and as a string. A nonzero number selects
                // the payment-code mapping; otherwise a present string code goes to
                // errorStateForErrorCode.
                Integer error2 = JsonUtil.getInteger(responseJson, "errorCode");
                final String errorCodeStr = JsonUtil.getString(responseJson, "errorCode");

                if (error2 != null && !error2.equals(0)) {
                    JSONArray errorFieldsJson = JsonUtil.getJSONArray(responseJson, "errorFields");
                    // Only the first entry of errorFields names the failing field for the
                    // ErrorState.
                    String field = JsonUtil.getStringAt(errorFieldsJson, 0);
                    ErrorState errorState = Validation.errorStateForResponseCode(error2, field, "network");
                    // An unmapped numeric code returns null without failing or succeeding the
                    // action.
                    if (errorState == null) {
                        return null;
                    }

                    // The unknown-order message is the default. Each recognised ErrorState code
                    // swaps in its own localized payment text, and any code not listed keeps the
                    // default.
                    String errorMessage = Controller.getInstance().getString(R.string.unknown_order_error_message_fmt);
                    switch (errorState.getCode()) {
                        case "missing_fields":
                            errorMessage = Controller.getInstance().getString(R.string.missing_required_payment_fields);
                            break;
                        case "partial_approval":
                            errorMessage = Controller.getInstance().getString(R.string.no_partial_approvals);
                            break;
                        case "system_failure":
                            errorMessage = Controller.getInstance().getString(R.string.contact_customer_service);
                            break;
                        case "server_timeout":
                            errorMessage = Controller.getInstance().getString(R.string.bad_internet_connection);
                            break;
                        case "server_timeout2":
                            errorMessage = Controller.getInstance().getString(R.string.server_timeout_payment_failure);
                            break;
                        case "avs_check_fail":
                            errorMessage = Controller.getInstance().getString(R.string.avs_failed_payment_failure);
                            break;
                        case "bank_questions_request":
                            errorMessage = Controller.getInstance().getString(R.string.bank_questions_request_failed);
                            break;
                        case "expired_card":
                            errorMessage = Controller.getInstance().getString(R.string.expired_card);
                            break;
                        case "general_card_decline":
                            errorMessage = Controller.getInstance().getString(R.string.not_accepted_with_that_card);
                            break;
                        case "insufficient_funds":
                            errorMessage = Controller.getInstance().getString(R.string.insufficient_funds);
                            break;
                        case "stolen_lost_card":
                            errorMessage = Controller.getInstance().getString(R.string.stolen_or_lost_card_failure);
                            break;
                        case "bank_unavailable":
                            errorMessage = Controller.getInstance().getString(R.string.general_bank_or_credit_card_failure);
                            break;
                        case "inactive_or_in_person_only":
                            errorMessage = Controller.getInstance().getString(R.string.inactive_or_in_person_failure);
                            break;
                        case "amex_cid_not_match":
                            errorMessage = Controller.getInstance().getString(R.string.amex_cid_not_match_payment_failure);
                            break;
                        case "credit_limit":
                            errorMessage = Controller.getInstance().getString(R.string.exceeds_credit_limit_payment_failure);
                            break;
                        case "invalid_verification_number":
                            errorMessage = Controller.getInstance().getString(R.string.invalid_verification_number_payment_failure);
                            break;
                        case "declined_account":
                            errorMessage = Controller.getInstance().getString(R.string.declined_account_payment_failure);
                            break;
                        case "black_list":
                            errorMessage = Controller.getInstance().getString(R.string.black_list_payment_failure);
                            break;
                        case "account_frozen":
                            errorMessage = Controller.getInstance().getString(R.string.frozen_account_payment_failure);
                            break;
                        case "cvn_fail":
                            errorMessage = Controller.getInstance().getString(R.string.cvn_invalid_payment_failure);
                            break;
                        case "invalid_data":
                            errorMessage = Controller.getInstance().getString(R.string.invalid_verification_value);
                            break;
                        case "invalid_account_number":
                            errorMessage = Controller.getInstance().getString(R.string.invalid_account_payment_failure);
                            break;
                        case "card_type_not_accepted":
                            errorMessage = Controller.getInstance().getString(R.string.card_type_not_accepted_payment_failure);
                            break;
                        case "general_card_decline2":
                            errorMessage = Controller.getInstance().getString(R.string.general_card_decline_payment_failure);
                            break;
                        case "merchant_config_issue":
                            errorMessage = Controller.getInstance().getString(R.string.merchant_config_issue_payment_failure);
                            break;
                        case "processor_failure":
                            errorMessage = Controller.getInstance().getString(R.string.processor_failure_payment_failure);
                            break;
                        case "card_type_invalid":
                            errorMessage = Controller.getInstance().getString(R.string.card_type_invalid_payment_failure);
                            break;
                        case "payment_processor_timeout":
                            errorMessage = Controller.getInstance().getString(R.string.processor_timeout_payment_failure);
                            break;
                        case "payment_no_go":
                            errorMessage = Controller.getInstance().getString(R.string.payment_no_go_payment_failure);
                            break;
                    }
                    // The error is also attached to the local credit card, but only when it names
                    // a field and the card was not changed after the request. A card without an
                    // effective timestamp uses the request's timestamp, so it qualifies.
                    OrderCreditCard orderCreditCard = order != null? order.findCreditCard(): null;
                    if (orderCreditCard != null && timestamp != null && errorState.getField() != null) {
                        Date jsonEffectiveTiemstamp = orderCreditCard.getEffectiveTimestamp();
                        jsonEffectiveTiemstamp = jsonEffectiveTiemstamp != null ? jsonEffectiveTiemstamp : timestamp;
                        if (jsonEffectiveTiemstamp.getTime() <= timestamp.getTime()) {
                            ArrayList<ErrorState> errors = new ArrayList<>(Collections.singletonList(errorState));
                            orderCreditCard.updateBasic(orderCreditCard.getServerUid(), "network", errors, jsonEffectiveTiemstamp, orderCreditCard.isSynced(), action.getCallingContext());
                        }
                    }

                    // The localized message is the user-facing text. The numeric code goes into
                    // the debug text as "ATG error code: " followed by the number.
                    AppError error3 = new AppError(errorMessage, null,
                            "api_returned_failure",
                            "ATG error code: " + error2, request);
                    action.failWithError(error3);
                    return null;
                } else if (errorCodeStr != null) {
                    // The string code and the server's "error" text, with HTML stripped, are
                    // mapped to an ErrorState. A null result returns null and leaves the action as
                    // it is.
                    final ErrorState errorState = Validation.errorStateForErrorCode(errorCodeStr, null,
                            "network", StringUtil.stripHtml(JsonUtil.getString(responseJson, "error")));
                    if (errorState == null) {
                        return null;
                    }
                    // Codes not listed fall through the switch and return null with no state
                    // recorded and the action unconcluded.
                    switch (errorState.getCode()) {
                        case "AFTERPAY_AUTH_TIMEOUT":
                        // These states are only added to errorStates for the caller; the action is
                        // not concluded here.
                        case "InsufficientStock":
                            errorStates.add(errorState);
                            break;

                        case "INVALID_HAZMAT_SHIP_DESTINATION":
                        case "INVALID_XBORDER_SHIP_DESTINATION":
                            // Hazmat and cross-border destination errors are written onto the
                            // shipping address when it was not changed after the request. The
                            // action then succeeds in every case, even when no address was
                            // updated.
                            ArrayList<ErrorState> shippingAddressErrors = new ArrayList<>();
                            shippingAddressErrors.add(errorState);
                            OrderShippingAddress orderShippingAddress = order != null ? order.getShippingAddress() : null;
                            if (orderShippingAddress != null && timestamp != null) {
                                Date jsonEffectiveTiemstamp = orderShippingAddress.getTimestamp();
                                jsonEffectiveTiemstamp = jsonEffectiveTiemstamp != null ? jsonEffectiveTiemstamp : timestamp;
                                if (jsonEffectiveTiemstamp.getTime() <= timestamp.getTime()) {
                                    // The request timestamp, not the address's own timestamp, is
                                    // passed as the update time.
                                    orderShippingAddress.updateAndValidateShipDestination("network", shippingAddressErrors, timestamp, true, action.getCallingContext());
                                }
                            }
                            action.succeed();
                            break;
                        //Account for the customer reaching the limit for a given item
                        case "ItemLimitedQuantity":
                            //Account for item being out of stock
                        case "ItemSoldOut":
                            //Account for an order containing items from different stores
                        case "ORDR_CONTAINS_DIFF_STORES":
                            // The item named by the caller is zeroed with the error attached.
                            // Because errorStates is appended first, errorStates.size() == 0 is
                            // false here, so false is passed as the synced argument.
                            if (orderItem != null && timestamp != null) {
                                Date orderItemTimestamp = orderItem.getTimestamp() != null ? orderItem.getTimestamp() : timestamp;
                                if (orderItemTimestamp != null && orderItemTimestamp.getTime() <= timestamp.getTime()) {
                                    errorStates.add(errorState);
                                    orderItem.updateQuantity(null, 0, "network", errorStates, orderItemTimestamp, errorStates.size() == 0, action.getCallingContext());
                                }
                            }
                            // The action succeeds even when orderItem or timestamp is null and
                            // nothing was updated.
                            action.succeed();
                            break;
                    }
                    return null;
                } else {
                    // With neither a numeric nor a string code, an "unknown" ErrorState carries
                    // the first item message or the classified text, or the session key when both
                    // are null.
                    ErrorState errorState = new ErrorState("network", "unknown", resultError != null ? resultError : action.getSessionKey(), null, null);
                    errorStates.add(errorState);
                }
                return null;
            }

            // Mark order items ineligible from the commerce items already in hand
            if (order != null && orderJson2 != null) {
                // On success, each commerce item's skuSummary.isIneligible sets the matching local
                // item's reviewed flag. A missing flag sets it to false, and items without a
                // product or SKU id are only logged.
                final JSONArray commerceItems = JsonUtil.getJSONArray(orderJson2, "commerceItems");
                if (commerceItems != null && commerceItems.length() > 0) {
                    for (int i = 0; i < commerceItems.length(); ++i) {
                        final JSONObject commerceItem = JsonUtil.getJSONObjectAt(commerceItems, i);
                        if (commerceItem != null) {
                            final JSONObject auxData = JsonUtil.getJSONObject(commerceItem, "auxiliaryData");
                            final JSONObject prodDetails = JsonUtil.getJSONObject(auxData, "prodDetails");
                            final JSONObject skuSummary = JsonUtil.getJSONObject(auxData, "skuSummary");
                            final String productServerUid = JsonUtil.getString(prodDetails, "id");
                            final String skuServerUid = ATGAPI.getLastSegment(JsonUtil.getString(skuSummary, "id"));
                            // Find OrderItem
                            if (skuServerUid != null && productServerUid != null) {
                                OrderType orderType = OrderType.fromString(JsonUtil.getString(commerceItem, "itemDeliveryType"));
                                final OrderItem match = new OrderItem(action.getDataObject()).find(order.getUid(), productServerUid, skuServerUid, orderType);
                                if (match != null) {
                                    final Boolean isIneligible = JsonUtil.getBoolean(skuSummary, "isIneligible");
                                    match.setReviewed(isIneligible != null && isIneligible);
                                }
                            } else {
                                Logger.e("ATGGetCurrentOrderAPI", "No sku for commerce item " + commerceItem.toString());
                            }
                        }
                    }
                }
            }
            // orderJson2 is null when the reply has no "order" node, and the check below then
            // turns that into a failure.
            orderJson = orderJson2; // from here on orderJson is the order node
        }
        if (orderJson == null) {
            // The context names the calling operation in the debug text; for example,
            // fetchCurrentOrder yields "Missing order in get order".
            action.failWithError(new AppError(action.getSessionKey(), null, "missing_order_in_response",
                    "Missing order in " + context, request));
            return null;
        }
        return orderJson;
    }

    /**
     * Copies an order node onto the local Order and returns {went through, changed}. A non-ATG
     * authority or a missing "id" fails the action and returns {false, false}. The changed flag
     * comes from updateOrderTaxes and is forced true when updateFromSnapshot reports a change or
     * resetMismatchedOrder reset the order.
     */
    @NonNull
    public static boolean[] applyOrderJson(@NonNull Order order,
                                           @NonNull JSONObject orderJson, @NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "error.app.atg", "wrong_authority"));
            return new boolean[]{false, false};
        }

        final String serverUid = JsonUtil.getString(orderJson, "id");
        if (serverUid == null) {
            action.failWithError(new AppError(action.getSessionKey(), "error.app.atg", "missing_order_server_uid"));
            return new boolean[]{false, false};
        }

        // This runs before updateFromSnapshot, so items are cleared while the order still holds
        // the old server uid, and the snapshot then receives the new one.
        boolean mismatchedOrder = resetMismatchedOrder(serverUid, order, action);

        final JSONObject priceInfo = JsonUtil.getJSONObject(orderJson, "priceInfo");
        final JSONObject priceSummary = JsonUtil.getJSONObject(orderJson, "priceSummary");
        ATGAuthority atgAuthority = (ATGAuthority) authority;
        final Date lastModifiedDate = atgAuthority.parseDate(JsonUtil.getString(orderJson, "lastModifiedDate"));
        final OrderType orderType = OrderType.fromString(JsonUtil.getString(orderJson, "orderDeliveryType"));
        // Each price prefers priceInfo and falls back to priceSummary. For example, no
        // priceInfo.amount with priceSummary.subtotal 25.0 gives a subtotal of 25.0. Both subtotal
        // and rawSubtotal fall back to priceSummary.subtotal, and tax falls back to
        // merchandiseTax.
        Currency amount = Currency.fromDouble(JsonUtil.getDouble(priceInfo, "amount"));
        Currency subtotal = amount != null ? amount : Currency.fromDouble(JsonUtil.getDouble(priceSummary, "subtotal"));
        Currency shipping = Currency.fromDouble(JsonUtil.getDouble(priceInfo, "shipping"));
        shipping = shipping != null ? shipping : Currency.fromDouble(JsonUtil.getDouble(priceSummary, "shipping"));
        Currency amount1 = Currency.fromDouble(JsonUtil.getDouble(priceInfo, "rawSubtotal"));
        Currency rawSubtotal = amount1 != null ? amount1 : Currency.fromDouble(JsonUtil.getDouble(priceSummary, "subtotal"));
        Currency amount2 = Currency.fromDouble(JsonUtil.getDouble(priceInfo, "tax"));
        Currency tax = amount2 != null ? amount2 : Currency.fromDouble(JsonUtil.getDouble(priceSummary, "merchandiseTax"));
        Currency amount3 = Currency.fromDouble(JsonUtil.getDouble(priceInfo, "total"));
        Currency total = amount3 != null ? amount3 : Currency.fromDouble(JsonUtil.getDouble(priceSummary, "total"));
        String currencyCode = JsonUtil.getString(priceInfo, "currencyCode");
        currencyCode = currencyCode != null ? currencyCode : JsonUtil.getString(priceSummary, "currencyCode");
        // Dates go through the ATG authority's parser, the nulls fill snapshot fields not read
        // from this reply, and the payment flow is passed back from the order itself.
        boolean orderChanged = order.updateFromSnapshot(serverUid, OrderState.findByMessage(JsonUtil.getString(orderJson, "state")),
                JsonUtil.getString(orderJson, "returnState"), JsonUtil.getString(orderJson, "returnOrderId"),
                atgAuthority.parseDate(JsonUtil.getString(orderJson, "creationDate")), lastModifiedDate,
                atgAuthority.parseDate(JsonUtil.getString(orderJson, "submittedDate")),
                null,
                atgAuthority.parseDate(JsonUtil.getString(orderJson, "completedDate")),
                null,
                null,
                null,
                JsonUtil.getBooleanOrFalse(orderJson, "shipToStore"),
                JsonUtil.getString(orderJson, "storeNumber"),
                JsonUtil.getString(orderJson, "pickupStoreNumber"),
                subtotal,
                JsonUtil.getBooleanOrFalse(priceInfo, "discounted"),
                JsonUtil.getBooleanOrFalse(orderJson, "finalSale"),
                Currency.fromDouble(JsonUtil.getDouble(priceInfo, "discountAmount")), shipping,
                rawSubtotal, tax, total, currencyCode,
                JsonUtil.getString(priceInfo, "adjustments"),
                order.getPaymentFlow(),
                orderType,
                JsonUtil.getString(orderJson, "encryptedOrderId"));

        final JSONArray shippingGroups = JsonUtil.getJSONArray(orderJson, "shippingGroups");
        boolean shippingMethodChanged = false;
        // Only the first shipping group is consulted. A missing array, entry or shippingMethod
        // skips the block below.
        final JSONObject selectedShippingGroup = JsonUtil.getJSONObjectAt(shippingGroups, 0);
        final String shippingMethod = JsonUtil.getString(selectedShippingGroup, "shippingMethod");

        OrderSelectedShippingMethod selectedShippingMethod = order.getSelectedShippingMethod();
        if (shippingGroups != null && selectedShippingGroup != null && shippingMethod != null &&
                !shippingMethod.equals(selectedShippingMethod.getShippingMethodServerUid())) {
            // The server's shipping method differs from the selected one: create it locally
            // if it is missing, select it, and sync shipping methods when needed.
            OrderShippingMethod shippingMethods = OrderShippingMethod.create(order);
            // A method the server chose that the order lacks is created, keyed by order uid and
            // method id. It is priced from the group's priceInfo.amount, or 0 when that is
            // missing, and then selected with the current time.
            if (DataObjectKt.findByUid(shippingMethods, shippingMethod) == null) {
                final String shipMethodDescription = JsonUtil.getString(selectedShippingGroup, "shipMethodDescription");
                final Double amountCents = JsonUtil.getDouble(JsonUtil.getJSONObject(selectedShippingGroup, "priceInfo"),
                        "amount");
                Currency amountCurrency = new Currency(amountCents != null ? amountCents : 0);
                shippingMethods.createForKey(order.getUid(), shippingMethod).updatePricing(shipMethodDescription,
                        amountCurrency, null, null, action.getCallingContext());
                order.getSelectedShippingMethod().update(shippingMethod, null, "network", new ArrayList<>(),
                        new Date(), false, action.getCallingContext());
            }

            // A follow-up shipping method sync starts only when the action has expired and is not
            // itself that sync type. Without the type check, each sync could start another.
            if (action.isExpired() && action.getType() != AuthAction.AuthActionType.ShoppingBagShippingMethodSync) {
                AuthAction newCurrentOrderAction = new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync,
                        action.getDataObject(), action.getCallingContext(), new AuthAction.Callback() {
                    @Override
                    public void onConcluded(@NonNull AuthAction syncAction, boolean succeeded, @Nullable AppError appError) {
                        // A failed sync concludes the original action with the sync's error; a
                        // successful sync is not forwarded.
                        if (!succeeded) {
                            action.conclude(succeeded, appError, null);
                        }
                    }
                });
                ATGCheckoutShippingMethodSyncAPI.syncShippingMethods(newCurrentOrderAction, false);
            }
        }

        // payload[0] is true whenever this point is reached. updateOrderTaxes always runs, so
        // taxes are refreshed even when other change flags will be true.
        boolean[] payload = new boolean[2];
        payload[0] = true; // succeed
        payload[1] = ATGOrderHistorySyncAPI.updateOrderTaxes(order, orderJson, action);
        if (orderChanged) payload[1] = true;
        if (mismatchedOrder) payload[1] = true;
        if (shippingMethodChanged) payload[1] = true;
        return payload;
    }

    /**
     * Compares the node's "id" with the stored server uid without applying any other fields. A
     * missing id returns {true, false} without failing the action. Otherwise a mismatch zeroes and
     * re-pushes items, the new id is stored, and the second flag reports whether the id differed
     * or the order was reset.
     */
    public static boolean[] checkOrderChanged(@NonNull Order order, @NonNull JSONObject orderJson, @NonNull AuthAction action) {
        final Authority authority = action.getAuthority();
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return new boolean[]{false, false};
        }

        String serverUid = JsonUtil.getString(orderJson, "id");
        if (serverUid == null) {
            return new boolean[]{true, false};
        }

        boolean mismatchedOrder = resetMismatchedOrder(serverUid, order, action);

        // The comparison runs before setServerUid, so it sees the old value. For example, stored
        // null with server "A" gives true with no reset, and stored "A" with server "B" gives true
        // with a reset.
        boolean serverUidChanged = !Objects.equals(order.getServerUid(), serverUid);
        order.setServerUid(serverUid);
        return new boolean[]{true, serverUidChanged || mismatchedOrder};
    }
}
