/*
 * Pulls a shopper's order history and single-order details from the server's HTTP JSON endpoints
 * into local model objects. dispatchSync either starts a paged history sync through
 * ATGOrderHistorySyncPaginationHelper or syncs one order directly. For each history page,
 * fetchOrderHistoryPage matches or creates local orders and passes the ones that need details to
 * finishPage. finishPage runs syncOrderDetails on each of those orders, then asks the paginator
 * for the next page or succeeds the action. syncOrderDetails makes one blocking request per order
 * and writes shipping, payment, price, tax and item data, with updateOrderTaxes handling regional
 * tax rows.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.SqliteDB;
import com.veldevan.kernel.SqliteResultSet;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.CreditCardType;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ModelContext;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderCreditCard;
import com.veldevan.shop.model.OrderGiftCard;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.model.OrderTax;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.PaymentMethodType;
import com.veldevan.shop.model.ProductDeliveryStatus;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.RegionTax;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.util.CallingContext;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; the AuthAction and the paginator are the only state
 * passed from step to step.
 */
public class ATGOrderHistorySyncAPI {

    // Synchronizes either a single order's details or the whole order
    // history, depending on the action's type.
    public static void dispatchSync(@NonNull final AuthAction action) {
        // The action's type picks the path, and any type other than the two handled here fails
        // with unsupported_type.
        switch (action.getType()) {

        case OrderHistorySync:
            ATGOrderHistorySyncPaginationHelper paginator;
            // A new paginator is built for each history sync, with the configured page size and
            // this action.
            paginator = new ATGOrderHistorySyncPaginationHelper(
                Config.getInstance().getOrderHistorySyncPageSize(),
                action);
            // No page has been fetched yet, so the paginator starts with Integer.MAX_VALUE as the
            // total and an empty page list. finishPage later calls the same onPageLoaded with the
            // server's totalOrders and the orders just read.
            paginator.onPageLoaded(Integer.MAX_VALUE, new ArrayList<Order>());
            break;

        case OrderDetails:
            // The order to sync travels as the action's data object. Anything else, including null
            // (for which instanceof is false), fails with missing_order.
            if (!(action.getDataObject() instanceof Order)) {
                AppError error = new AppError(action.getSessionKey(), "missing_order");
                action.failWithError(error);
                return;
            }

            Order order = (Order) action.getDataObject();
            // A true result means the payload was applied or skipped as malformed, so the action
            // succeeds either way. The generic error is raised only when nothing has already
            // concluded the action, so an action that was already failed is not concluded a second
            // time.
            if (syncOrderDetails(order, action)) {
                action.succeed();
            } else if (!action.isConcluded()) {
                // The sync did not resolve the action, so fail it with a generic error.
                AppError error = new AppError(action.getSessionKey(), "unknown");
                action.failWithError(error);
            }
            break;

        default:
            AppError error = new AppError(action.getSessionKey(), "unsupported_type");
            action.failWithError(error);
            break;

        }
    }

    // Syncs the details of the orders collected from a single page. Afterwards,
    // loads the next page or else marks the overall action as having succeeded.
    private static void finishPage(@NonNull final AuthAction action, List<Order> allOrders,
            @NonNull final ATGOrderHistorySyncPaginationHelper paginator, int totalOrders, @NonNull List<Order> pageOrders) {

        // Only the orders collected as needing details are synced here. The first false result
        // stops the whole history sync: no further pages are requested and the action stays as
        // syncOrderDetails left it.
        for (Order order : allOrders) {
            if (!syncOrderDetails(order, action)) {
                return;
            }
        }

        // The next page is requested only after every order of this page has been synced, so pages
        // are handled strictly one after another.
        if (paginator.hasMorePages()) {

            // More pages to examine - load the next one.
            paginator.onPageLoaded(totalOrders, pageOrders);
        } else if (!action.isConcluded()) {

            // All done, so mark the action as having succeeded.
            action.succeed();
        }
    }

    // Loads a page of order history synchronously, collects the orders that
    // need their details synced, and hands the total number of orders on to
    // the paginator so that it can continue with the next page.
    public static void fetchOrderHistoryPage(@NonNull final AuthAction action,
            @NonNull final ATGOrderHistorySyncPaginationHelper helper) {

        // The request steps need an ATGAuthority for building URLs and applying headers; any other
        // authority fails with wrong_authority.
        if (!(action.getAuthority() instanceof ATGAuthority)) {
            AppError error = new AppError(action.getSessionKey(), "wrong_authority");
            action.failWithError(error);
            return;
        }

        ATGAuthority authority = (ATGAuthority) action.getAuthority();
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        if (localeQuery == null) {
            // Action has been rejected.
            return;
        }

        // Template used to look up existing orders and to create new ones.
        final Order template = new Order(action.getDataObject());

        HttpRequest request;
        JSONObject jsonObject;
        // matchedList gathers the orders whose details must be fetched, and pageOrders gathers
        // every order kept from this page. Both are final so the callback below can capture them.
        final List<Order> matchedList = new ArrayList<Order>();

        // The page range comes from the paginator, so the same endpoint is queried with a
        // different range for each page.
        String path = "profile/orderslist?" + localeQuery + "&" + helper.pageRangeKey();

        URL url = authority.buildApiUrl(path);
        // When no URL can be built, the action fails with the path attached and no request is
        // sent.
        if (url == null) {
            AppError error = new AppError(action.getSessionKey(), "invalid_url", path, true);
            action.failWithError(error);
            return;
        } else {
            request = new HttpRequest(url);
            authority.applyHeaders(request, action, true);

            int totalOrders = 0;
            List<Order> pageOrders = new ArrayList<>();

            // When the paginator reports no more pages, no request is made, totalOrders stays 0
            // and both lists stay empty. finishPage then only concludes the action.
            if (helper.hasMorePages()) {
                // Send the request synchronously.
                request.send();

                // Any status other than 200 is handed to the authority, and the page ends here
                // without reaching finishPage, so no later page is loaded.
                if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    authority.handleUnexpectedResponse(action, request);
                    return;
                }
                jsonObject = ATGAPI.parseJsonObject(request, action);

                // A body that does not parse as a JSON object also ends the page without calling
                // finishPage.
                if (jsonObject == null) {
                    Logger.e("ATGOrderHistorySyncAPI", "Unexpected element in JSON payload");
                    return;
                }

                // A missing orders array is treated as empty, so a page without orders still
                // reaches finishPage.
                JSONArray orders = JsonUtil.getJSONArray(jsonObject, "orders");
                if (orders == null) {
                    orders = new JSONArray();
                }
                // This is the server's count of all orders, or 0 when absent, and it is passed on
                // to the paginator through finishPage.
                totalOrders = JsonUtil.getIntOrZero(jsonObject, "totalOrders");

                for (int i = 0; i < orders.length(); i++) {
                    JSONObject thisOrder = JsonUtil.getJSONObjectAt(orders, i);
                    if (thisOrder == null) {
                        // Skip the unexpected element, but log it for investigation.
                        Logger.e("ATGOrderHistorySyncAPI", "Unexpected element in JSON payload");
                    } else {

                        String state = JsonUtil.getString(thisOrder, "state");
                        // findByMessage maps the server's state text to OrderState. Null stands
                        // for either unknown text or a missing state, and only unknown text is
                        // logged, so an order with no state is dropped silently.
                        OrderState orderState = OrderState.findByMessage(state);
                        if (orderState == null) {
                            // Orders with an unrecognized state are skipped.
                            if (state != null) {
                                Logger.e("ATGOrderHistorySyncAPI", "Unrecognized order state: " + state);
                            }
                        } else {

                            String serverUid = JsonUtil.getString(thisOrder, "id");

                            // Incomplete orders should never appear as valid elements in the history.
                            if (serverUid != null && orderState != OrderState.INCOMPLETE) {
                                // An order with no id is dropped as well, because the id is the
                                // only key for matching a local order.
                                DataObjectFilter filter = new DataObjectFilter();
                                filter.serverUid = serverUid;

                                // The first local order with the same server UID is reused, so
                                // repeated syncs update orders rather than duplicating them.
                                Order order = CollectionUtil.first(template.findAll(filter));
                                if (order == null) {
                                    // No local order yet, so create one with a fresh random UID.
                                    order = DataObjectKt.get(template, UUID.randomUUID().toString());
                                }

                                // Every kept order goes into pageOrders, whether or not its
                                // details are synced.
                                pageOrders.add(order);

                                // Orders whose server UID or state changed, or that have expired,
                                // get their details synced afterwards.
                                if (order.updateServerUidAndState(serverUid, orderState) || order.isExpired(action.getCallingContext().hasContext())) {
                                    matchedList.add(order);
                                }
                            }
                        }
                    }
                }
            }

            // If the authority still reports the action as running, details are synced right away
            // on this thread; otherwise finishPage is deferred to the callback given to
            // submitOffQueue.
            if (authority.isActionRunning(action)) {
                finishPage(action, matchedList, helper, totalOrders, pageOrders);
            } else {
                // Let the authority run the details sync once it is ready.
                final int totalOrdersFinal = totalOrders;
                // The callback runs finishPage whatever succeeded flag or error it receives, using
                // the lists captured here. totalOrders is reassigned above, so it is copied into a
                // final local that the anonymous class can capture.
                authority.submitOffQueue(action, new AuthAction.Callback() {

                    @Override
                    public void onConcluded(@NonNull AuthAction action, boolean succeeded, @Nullable AppError error) {
                        finishPage(action, matchedList, helper, totalOrdersFinal, pageOrders);
                    }

                });
            }

        }
    }

    // Updates regional taxes for an order based on values contained in a
    // full payload received from the server. Returns whether anything changed.
    static boolean updateOrderTaxes(@NonNull Order order,
                                    @NonNull JSONObject jsonObject,
                                    @NonNull AuthAction action) {
        // OrderTax.create and RegionTax.create give template instances, used here to query and
        // create tax rows tied to this order.
        OrderTax taxType = OrderTax.create(order);

        DataObjectFilter uidFilter = new DataObjectFilter();
        uidFilter.orderUid = order.getUid();

        boolean updated = false;

        // Query the order's existing taxes into a map, so that we can delete
        // any orphans when we're done.
        HashMap<String, OrderTax> taxMap = taxType.queryMap(uidFilter);
        // Tax amounts are read from two sections of the payload: taxPriceInfo first, with
        // priceSummary as the fallback.
        JSONObject taxPriceInfo = JsonUtil.getJSONObject(jsonObject, "taxPriceInfo");
        JSONObject priceSummary = JsonUtil.getJSONObject(jsonObject, "priceSummary");

        RegionTax regionType = RegionTax.create(order);
        // taxIndex counts only the taxes that are written, so kept rows get indices 0, 1, 2 and so
        // on in region order, with no gaps for skipped regions.
        int taxIndex = 0;

        // Every known region is checked against the payload, so a region missing from both
        // sections ends in the null case and is not written.
        for (RegionTax regionTax : regionType.<RegionTax>findAll(null)) {
            Currency taxValue = Currency.fromDouble(JsonUtil.getDouble(taxPriceInfo, regionTax.getTaxPriceInfoField()));
            Currency otherTax = Currency.fromDouble(JsonUtil.getDouble(priceSummary, regionTax.getPriceSummaryField()));

            String currencyCode = null;

            // Example: a taxPriceInfo value of 1.50 wins, together with that section's currency
            // code. If it is 0 or missing and priceSummary holds 2.00, the priceSummary value and
            // code are used. If both are zero, the region is kept with the zero priceSummary value
            // only when its UID matches the configured always-shown region; otherwise it is
            // skipped.
            if (taxValue != null && taxValue.getMinorUnits() != 0) {
                currencyCode = JsonUtil.getString(taxPriceInfo, "currencyCode");
            } else if (otherTax != null && (regionTax.getUid().equals(Config.getInstance().getAlwaysShowRegionTaxUid()) || otherTax.getMinorUnits() != 0)) {
                taxValue = otherTax;
                currencyCode = JsonUtil.getString(priceSummary, "currencyCode");
            } else {
                taxValue = null;
            }

            if (taxValue != null) {
                // The tax row is fetched or created for this order and region UID before its name,
                // amount, currency and index are written.
                OrderTax forTax = taxType.getOrCreate(order.getUid(), regionTax.getUid());
                if (forTax.update(regionTax.getName(), taxValue, currencyCode, taxIndex, action.getCallingContext())) {
                    updated = true;
                }
                taxIndex += 1;
                // Removing the written row from the map marks it as still present, so it survives
                // the orphan pass below.
                taxMap.remove(forTax.getUid());
            }
        }

        // Delete any previously created rows that were not encountered in the
        // payload (which would have caused them to be removed from the map).

        for (OrderTax orphan : taxMap.values()) {
            // A deletion counts as a change, so a tax that vanished from the payload still causes
            // a status notification in syncOrderDetails.
            orphan.delete();
            updated = true;
        }

        return updated;
    }

    // Synchronizes details for an order using a blocking request. Returns
    // false if the action was failed or rejected, true otherwise.
    private static boolean syncOrderDetails(@NonNull final Order order,
                                            @NonNull final AuthAction action) {

        // OrderType.Default only supplies the legacy value used when the payload has no delivery
        // type for the order or for an item.
        OrderType orderType = OrderType.Default;

        // Checking cancellation first lets a long history sync stop at the next order, because the
        // false result makes finishPage return without loading more pages.
        if (action.isCancelled()) {
            action.fail();
            return false;
        }

        if (!(action.getAuthority() instanceof ATGAuthority)) {
            AppError error = new AppError(action.getSessionKey(), "wrong_authority");
            action.failWithError(error);
            return false;
        }

        ATGAuthority authority = (ATGAuthority) action.getAuthority();
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        if (localeQuery == null) {
            // The action has been rejected.
            return false;
        }

        String serverUid = order.getServerUid();
        // Without a server UID there is no endpoint to call, so the action fails with the order's
        // text attached.
        if (serverUid == null) {
            AppError error = new AppError(action.getSessionKey(), "missing_order_server_uid",
                "order: " + order.toString(), false);
            action.failWithError(error);
            return false;
        }

        // The order's server UID forms the endpoint path, and the same UID is compared later
        // against the id in the payload.
        String path = "profile/order/" + serverUid + "?" + localeQuery;
        URL url = authority.buildApiUrl(path);

        if (url == null) {
            AppError error = new AppError(action.getSessionKey(), "invalid_url", path, true);
            action.failWithError(error);
            return false;
        }

        // One timestamp, taken before the request, is stamped on every record this sync writes, so
        // they all share the same resolution time.
        Date resolvedTime = new Date();

        HttpRequest request = new HttpRequest(url);
        authority.applyHeaders(request, action, true);
        request.send();

        // Non-200 responses go to the authority and the method returns false, which also stops a
        // history sync in finishPage.
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, request);
            return false;
        }

        JSONObject jsonObject = ATGAPI.parseJsonObject(request, action);
        if (jsonObject == null) {
            // Log the unexpected response and treat the sync as done.
            Logger.e("ATGOrderHistorySyncAPI", "Unexpected response format " + request.getResponseString());
            return true;
        }

        // The payload id must equal the requested server UID. A mismatch is logged and returns
        // true, so a history sync moves on to the next order with this one unchanged.
        String jsonOrderID = JsonUtil.getString(jsonObject, "id");

        if (jsonOrderID == null || !jsonOrderID.equals(serverUid)) {
            // The payload is for another order; log it and treat the sync as done.
            Logger.e("ATGOrderHistorySyncAPI", "Mismatched server UID for order: " + order);
            return true;
        } else {

            String jsonState = JsonUtil.getString(jsonObject, "state");
            OrderState jsonOrderState = OrderState.findByMessage(jsonState);

            if (jsonOrderState == null || jsonOrderState == OrderState.INCOMPLETE) {
                // Orders with an unknown or incomplete state are skipped.
                Logger.d("ATGOrderHistorySyncAPI", "Skipped details for incomplete order");
                return true;
            } else {

                // Only the first shipping group is used, for the address, shipping method, ship
                // date and tracking details.
                JSONArray shippingGroups = JsonUtil.getJSONArray(jsonObject, "shippingGroups");
                JSONObject shippingGroup = JsonUtil.getJSONObjectAt(shippingGroups, 0);
                JSONObject shippingAddress = JsonUtil.getJSONObject(shippingGroup, "shippingAddress");

                if (shippingGroups == null || shippingGroup == null || shippingAddress == null) {
                    // Without shipping details, log the problem and leave the order as it is.
                    Logger.e("ATGOrderHistorySyncAPI", "Missing shipping details for order: " + order);
                    return true;
                } else {

                    JSONArray paymentGroups = JsonUtil.getJSONArray(jsonObject, "paymentGroups");

                    if (paymentGroups == null) {
                        // Without billing details, log the problem and leave the order as it is.
                        Logger.e("ATGOrderHistorySyncAPI", "Missing billing details for order: " + order);
                        return true;
                    } else {

                        // Resolve the local profile address matching the shipping address, if any.

                        String profileAddressUid = null;

                        // The shipping address id links the order to a saved profile address when
                        // one exists locally; otherwise the profile address UID stays null.
                        String shipServerUid = JsonUtil.getString(shippingAddress, "id");
                        if (shipServerUid != null) {
                            DataObjectFilter filter = new DataObjectFilter();
                            filter.serverUid = shipServerUid;

                            ProfileAddress profileAddress = CollectionUtil.first(ProfileAddress.getInstance(order).findAll(filter));
                            if (profileAddress != null) {
                                profileAddressUid = profileAddress.getUid();
                            }
                        }

                        String areaCode = JsonUtil.getString(shippingAddress, "areaCode");
                        String localNumber = JsonUtil.getString(shippingAddress, "phone");
                        // The area code and local number are joined by ATGAPI.resolvePhoneNumber
                        // into the single phone value stored on the address.
                        String addressPhone = ATGAPI.resolvePhoneNumber(areaCode, localNumber);

                        // The result of the address update is the starting value of updated, and
                        // each later write can only switch it on, never off.
                        boolean updated = OrderShippingAddress.fromDataObject(order).withOrderUid(order.getUid()).updateAddressFields(
                            profileAddressUid,
                            JsonUtil.getString(shippingAddress, "firstName"),
                            JsonUtil.getString(shippingAddress, "lastName"),
                            JsonUtil.getString(shippingAddress, "address1"),
                            JsonUtil.getString(shippingAddress, "address2"),
                            JsonUtil.getString(shippingAddress, "city"),
                            JsonUtil.getString(shippingAddress, "state"),
                            JsonUtil.getString(shippingAddress, "country"),
                            JsonUtil.getString(shippingAddress, "postalCode"),
                            addressPhone, null, "network", new ArrayList<>(), resolvedTime, true,
                            action.getCallingContext(), false);

                        String methodServerUid = JsonUtil.getString(shippingGroup, "shippingMethod");

                        // Without a shipping method id, neither the method's pricing nor the
                        // shipping selection is touched.
                        if (methodServerUid != null) {
                            OrderShippingMethod method = OrderShippingMethod.create(order);
                            String orderUid = order.getUid();
                            CallingContext callingContext = action.getCallingContext();

                            ModelContext modelContext = method.getContext();
                            SqliteDB db = modelContext != null ? modelContext.getRegionDB() : null;
                            // Known shipping methods are looked up in the region database. If that
                            // database is unavailable, pricing is skipped, but the selection below
                            // is still updated.
                            if (db != null) {

                                SqliteResultSet results = db.rawQuery(
                                    "SELECT name, amount, estimate_min_seconds, estimate_max_seconds, display_order FROM " +
                                    "region_shipping_method WHERE uid = ?", methodServerUid);

                                OrderShippingMethod orderMethod = method.createForKey(orderUid, methodServerUid);
                                // A matching region row supplies the name, price and delivery
                                // estimates. With no match, the method id is used as the name and
                                // the pricing fields are left null.
                                if (results.next()) {
                                    String name = results.getString(0);
                                    Currency amount = results.getCurrency(1);
                                    Double estimateMinSeconds = results.getDouble(2);
                                    Double estimateMaxSeconds = results.getDouble(3);
                                    results.getInt(4);

                                    // Pricing writes do not change updated; only the shipping
                                    // selection update below does.
                                    orderMethod.updatePricing(name, amount, estimateMinSeconds, estimateMaxSeconds, callingContext);
                                } else {
                                    orderMethod.updatePricing(methodServerUid, null, null, null, callingContext);
                                }

                                results.close();
                            }

                            // The selection's current shipping info is passed back, so only the
                            // method id changes on the selection.
                            if (order.getShippingSelection().update(methodServerUid, order.getShippingSelection().getShippingInfo(), "network", new ArrayList<>(), resolvedTime, true, action.getCallingContext())) {
                                updated = true;
                            }
                        }

                        // flow records how the order was paid. The last AFTER_PAY, ANDROID_PAY or
                        // PAY_PAL group wins, and card groups leave it alone: groups GIFT_CARD
                        // then PAY_PAL give PAY_PAL, while an order paid only by card keeps
                        // DEFAULT.
                        OrderPaymentFlow flow = OrderPaymentFlow.DEFAULT;

                        for (int i = 0; i < paymentGroups.length(); i++) {
                            JSONObject paymentGroup = JsonUtil.getJSONObjectAt(paymentGroups, i);
                            String methodString = JsonUtil.getString(paymentGroup, "paymentMethod");
                            PaymentMethodType methodType = PaymentMethodType.fromKey(methodString);
                            String paymentGroupUid = JsonUtil.getString(paymentGroup, "id");

                            // Groups with an unknown method key or no id are skipped, because the
                            // id is the first value written to every card row.
                            if (methodType == null || paymentGroupUid == null) {
                                Logger.e("ATGOrderHistorySyncAPI", "No Payment Method Type");
                                continue;
                            }

                            switch (methodType) {

                            case AFTER_PAY:
                                flow = OrderPaymentFlow.AFTERPAY;
                                break;

                            case ANDROID_PAY:
                                flow = OrderPaymentFlow.ANDROID_PAY;
                                break;

                            case PAY_PAL:
                                flow = OrderPaymentFlow.PAY_PAL;
                                break;

                            case CREDIT_CARD:

                                JSONObject creditCard = JsonUtil.getJSONObject(paymentGroup, "creditCard");
                                if (creditCard == null) {
                                    Logger.w("ATGOrderHistorySyncAPI", "Payment Type is Credit Card but no Credit Card Data is available");
                                    break;
                                }

                                JSONObject billingAddress = JsonUtil.getJSONObject(paymentGroup, "billingAddress");
                                OrderCreditCard creditCardType = OrderCreditCard.create(order);

                                DataObjectFilter filter = new DataObjectFilter();
                                filter.orderUid = order.getUid();
                                // Credit card rows are looked up by order alone, so the first card
                                // row of the order is reused for every credit card group, and a
                                // new row is created only when the order has none.
                                OrderCreditCard orderCreditCard = CollectionUtil.first(creditCardType.findAll(filter));

                                if (orderCreditCard == null) {
                                    orderCreditCard = OrderCreditCard.create(order).createForOrder(order.getUid());
                                }

                                if (orderCreditCard.updateDetails(paymentGroupUid,
                                        null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        JsonUtil.getString(creditCard, "cardNumber"),
                                        CreditCardType.fromKey(JsonUtil.getString(creditCard, "cardType")),
                                        JsonUtil.getString(creditCard, "walletType"),
                                        null,
                                        JsonUtil.getString(billingAddress, "firstName"),
                                        JsonUtil.getString(billingAddress, "lastName"),
                                        JsonUtil.getString(billingAddress, "address1"),
                                        JsonUtil.getString(billingAddress, "address2"),
                                        JsonUtil.getString(billingAddress, "city"),
                                        JsonUtil.getString(billingAddress, "state"),
                                        JsonUtil.getString(billingAddress, "country"),
                                        JsonUtil.getString(billingAddress, "postalCode"),
                                        JsonUtil.getString(billingAddress, "phone"),
                                        "network",
                                        new ArrayList<>(),
                                        resolvedTime,
                                        true,
                                        action.getCallingContext())) {
                                    updated = true;
                                }
                                break;

                            case GIFT_CARD:

                                JSONObject giftCard = JsonUtil.getJSONObject(paymentGroup, "giftCard");
                                if (giftCard == null) {
                                    Logger.w("ATGOrderHistorySyncAPI", "Payment Type is Gift Card but no Gift Card Data is available");
                                    break;
                                }

                                OrderGiftCard orderGiftCard;
                                OrderGiftCard giftCardType = OrderGiftCard.create(order);

                                // filter is the variable declared in the CREDIT_CARD case, since
                                // all switch cases share one scope. Gift cards match on both the
                                // order and the group id, so each gift card group keeps its own
                                // row.
                                filter = new DataObjectFilter();
                                filter.orderUid = order.getUid();
                                filter.serverUid = paymentGroupUid;
                                orderGiftCard = CollectionUtil.first(giftCardType.findAll(filter));

                                if (orderGiftCard == null) {
                                    // A missing gift card row is created here, attached to this
                                    // order's UID.
                                    orderGiftCard = OrderGiftCard.create(order).withOrderUid(order.getUid());
                                }

                                if (orderGiftCard.updateFields(
                                        paymentGroupUid,
                                        null,
                                        JsonUtil.getString(giftCard, "giftCardNumber"),
                                        null,
                                        null,
                                        null,
                                        "network",
                                        new ArrayList<>(),
                                        resolvedTime,
                                        true,
                                        action.getCallingContext())) {
                                    updated = true;
                                }
                                break;

                            }
                        }

                        JSONObject priceInfo = JsonUtil.getJSONObject(jsonObject, "priceSummary");
                        // The tracking number and URL come from the first trackShipDetails entry
                        // of the first shipping group.
                        JSONObject trackShipDetail = JsonUtil.getJSONObjectAt(JsonUtil.getJSONArray(shippingGroup, "trackShipDetails"), 0);
                        String encryptedOrderId = JsonUtil.getString(jsonObject, "encryptedOrderId");

                        // Values read from the order itself are passed back unchanged: return
                        // server UID, store fields, price base, discount state, discounted price
                        // and adjustments. As a result, this snapshot only overwrites what the
                        // payload supplies.
                        if (order.updateFromSnapshot(
                            serverUid,
                            jsonOrderState,
                            JsonUtil.getString(jsonObject, "returnState"),
                            order.getReturnServerUid(),
                            authority.parseDate(JsonUtil.getString(jsonObject, "creationDate")),
                            authority.parseDate(JsonUtil.getString(jsonObject, "lastModifiedDate")),
                            authority.parseDate(JsonUtil.getString(jsonObject, "submittedDate")),
                            authority.parseDate(JsonUtil.getString(shippingGroup, "actualShipDate")),
                            authority.parseDate(JsonUtil.getString(jsonObject, "completedDate")),
                            JsonUtil.getString(jsonObject, "userName"),
                            JsonUtil.getString(trackShipDetail, "trackingNumber"),
                            JsonUtil.getString(trackShipDetail, "trackingUrl"),
                            order.isShipToStore(),
                            order.getStoreNumber(),
                            order.resolvePickupStoreNumber(),
                            order.getPriceBase(),
                            order.isDiscounted(),
                            JsonUtil.getBooleanOrFalse(jsonObject, "finalSale"),
                            order.getDiscountedPrice(),
                            Currency.fromDouble(JsonUtil.getDouble(priceInfo, "shipping")),
                            Currency.fromDouble(JsonUtil.getDouble(priceInfo, "subTotal")),
                            Currency.fromDouble(JsonUtil.getDouble(priceInfo, "merchandiseTax")),
                            Currency.fromDouble(JsonUtil.getDouble(priceInfo, "total")),
                            JsonUtil.getString(priceInfo, "currencyCode"),
                            order.getPriceAdjustments(),
                            flow,
                            OrderType.fromString(JsonUtil.getStringOrDefault(jsonObject, "orderDeliveryType", orderType.getLegacyValue())),
                            encryptedOrderId)) {
                            updated = true;
                        }

                        // Tax rows are written after the snapshot, and a tax change on its own is
                        // enough to mark the order updated.
                        if (updateOrderTaxes(order, jsonObject, action)) {
                            updated = true;
                        }

                        // Template for looking up and creating the order's items.
                        OrderItem itemType = new OrderItem(order);

                        // Iterate over the items, checking whether or not they contain
                        // product and SKU nested property objects (which we'll need to extract).

                        JSONArray commerceItems = JsonUtil.getJSONArray(jsonObject, "commerceItems");
                        // A missing commerceItems array becomes empty, and since nothing is
                        // deleted here, existing items stay untouched.
                        if (commerceItems == null) { commerceItems = new JSONArray(); }

                        for (int j = 0; j < commerceItems.length(); j++) {
                            JSONObject thisItem = JsonUtil.getJSONObjectAt(commerceItems, j);

                            JSONObject aux = JsonUtil.getJSONObject(thisItem, "auxiliaryData");
                            JSONObject prodDetails = JsonUtil.getJSONObject(aux, "prodDetails");
                            JSONObject skuSummary = JsonUtil.getJSONObject(aux, "skuSummary");

                            String productServerUid = JsonUtil.getString(prodDetails, "id");
                            // Only the last segment of the SKU id is kept as the SKU's server UID.
                            String skuServerUid = ATGAPI.getLastSegment(JsonUtil.getString(skuSummary, "id"));
                            JSONObject priceOfItem = JsonUtil.getJSONObject(thisItem, "priceInfo");

                            // An item missing any nested object, its product or SKU id, or its
                            // priceInfo is logged and skipped, while the remaining items still
                            // sync.
                            if (aux == null || prodDetails == null || skuSummary == null || productServerUid == null || skuServerUid == null || priceOfItem == null) {
                                Logger.e("ATGOrderHistorySyncAPI", "No sku for commerce item "
                                    + (thisItem != null ? thisItem.toString() : ""));
                            } else {

                                // Quantity is required. When present, the same value is passed as
                                // both of update's quantity arguments.
                                Integer qtyOrdered = JsonUtil.getInteger(thisItem, "quantity");
                                if (qtyOrdered == null) {
                                    Logger.e("ATGOrderHistorySyncAPI", "No quantity for commerce item "
                                        + thisItem.toString());
                                } else {

                                    OrderType itemDeliveryType = OrderType.fromString(JsonUtil.getString(thisItem, "itemDeliveryType"));
                                    // create receives the order UID, the product and SKU server
                                    // UIDs and the item's raw delivery type, which may be absent.
                                    OrderItem orderItem = itemType.create(order.getUid(), productServerUid, skuServerUid, itemDeliveryType, null, null);

                                    String skuColor = JsonUtil.getString(skuSummary, "colorCode");

                                    // Collect the product's image details that match the SKU's color.

                                    JSONArray details = JsonUtil.getJSONArray(prodDetails, "imageDetails");
                                    List<JSONObject> matchingDetails = new ArrayList<JSONObject>();

                                    if (details != null) {
                                        for (int k = 0; k < details.length(); k++) {
                                            JSONObject thisDetail = JsonUtil.getJSONObjectAt(details, k);
                                            // Objects.equals treats two nulls as equal, so when
                                            // the SKU has no color code, image details that also
                                            // lack one are matched.
                                            if (Objects.equals(JsonUtil.getString(thisDetail, "colorCode"), skuColor)) {
                                                matchingDetails.add(thisDetail);
                                            }
                                        }
                                    }

                                    // The first match, if it exists, supplies the color name and thumbnail.
                                    JSONObject firstMatch = CollectionUtil.first(matchingDetails);

                                    String skuThumbnail = null;
                                    String skuColorName = null;

                                    if (firstMatch != null) {
                                        skuColorName    = JsonUtil.getString(firstMatch, "swatchColorName");
                                        // The thumbnail is the first string in the match's
                                        // imageInfo array, if there is one.
                                        skuThumbnail    = CollectionUtil.first(JsonUtil.toStringList(JsonUtil.getJSONArray(firstMatch, "imageInfo")));
                                    }

                                    // An item is non-returnable if either the item or its product says so.

                                    boolean nonReturnable = JsonUtil.getBooleanOrFalse(thisItem, "nonReturnable");
                                    nonReturnable = nonReturnable || JsonUtil.getBooleanOrFalse(prodDetails, "nonReturnable");

                                    String productDeliveryStatus = JsonUtil.getString(aux, "productDeliveryStatus");

                                    // Here the item's delivery type falls back to the default
                                    // type's legacy value when missing, unlike the raw value given
                                    // to create above.
                                    if (orderItem.update(
                                            JsonUtil.getString(thisItem, "commerceItemId"),
                                            qtyOrdered,
                                            qtyOrdered,
                                            JsonUtil.getString(prodDetails, "displayName"),
                                            skuColorName,
                                            JsonUtil.getString(skuSummary, "size"),
                                            skuThumbnail,
                                            Currency.fromDouble(JsonUtil.getDouble(priceOfItem, "listPrice")),
                                            JsonUtil.getBoolean(priceOfItem, "discounted"),
                                            nonReturnable,
                                            JsonUtil.getBoolean(priceOfItem, "onSale"),
                                            Currency.fromDouble(JsonUtil.getDouble(priceOfItem, "salePrice")),
                                            Currency.fromDouble(JsonUtil.getDouble(priceOfItem, "rawTotalPrice")),
                                            Currency.fromDouble(JsonUtil.getDouble(priceOfItem, "amount")),
                                            JsonUtil.getString(priceOfItem, "currencyCode"),
                                            ProductDeliveryStatus.Companion.fromAtgValue(productDeliveryStatus),
                                            OrderType.fromString(JsonUtil.getStringOrDefault(thisItem, "itemDeliveryType", orderType.getLegacyValue())),
                                            JsonUtil.getString(thisItem, "pickupStoreNumber"),
                                            "network",
                                            new ArrayList<>(),
                                            resolvedTime,
                                            null,
                                            true,
                                            action.getCallingContext())) {
                                        updated = true;
                                    }
                                }
                            }
                        }

                        // Finally, if any changes were made, notify about the overall order's status change.
                        if (updated) {
                            // Status is announced once per order, and only when some write
                            // reported a change, so an unchanged order raises no notification.
                            DataObjectStatus.notifyStatus(order, action.getCallingContext());
                        }

                        // Reaching this point means the payload was applied, so true lets the
                        // caller carry on with the next order or succeed the action.
                        return true;
                    }
                }
            }
        }
    }

}
