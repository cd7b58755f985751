/*
 * Keeps an order's shipping methods and its selected shipping method in step with the ATG server,
 * reporting the outcome through the AuthAction passed in. In the first phase, when the list needs
 * a refresh, syncShippingMethods GETs the available methods, writes each into an
 * OrderShippingMethod record under the order id, and may fetch a delivery estimate per method. Any
 * local method records the server did not return are then deleted. In the second phase, when the
 * selection is not synced, it POSTs the selection, stores errors on the selection or the shipping
 * address, and applies the server's current order to the local selection, calling itself once more
 * with isRetry when the shipping group is missing. parseDeliveryDate turns the server's date
 * strings into Dates through one shared static formatter.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.shop.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.OrderSelectedShippingMethod;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGCheckoutShippingMethodSyncAPI {
    /**
     * 86,400 seconds; day counts from the server are multiplied by this before being stored.
     */
    private static final long oneDaySeconds = TimeUnit.DAYS.toSeconds(1);
    /**
     * 86,400,000 ms; a method record older than this gets a fresh delivery estimate request.
     */
    private static final long oneDayMillis = TimeUnit.SECONDS.toMillis(oneDaySeconds);

    /**
     * Reports its result through the action's succeed, fail and cancel calls instead of a return
     * value; isRetry is true only on the nested call at the end of the second phase, which stops a
     * second level of recursion.
     */
    public static void syncShippingMethods(@NonNull AuthAction action, boolean isRetry) {

        Authority authority = action.getAuthority();
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }

        ATGAuthority atgAuthority = (ATGAuthority) authority;

        // A null query ends the method here without any further callback on the action.
        String authQuery = atgAuthority.buildLocaleQuery(action, null, false, true);
        if (authQuery == null) {
            return;
        }

        // A missing order cancels the action rather than failing it.
        Order order = new Order(action.getDataObject());
        if (!order.exists()) {
            action.cancel();
            return;
        }

        // Every later read in both phases uses this current order rather than the one just
        // checked.
        order = new Order(action.getDataObject()).getCurrentOrder();
        // The first entry of the order's method list, or null when the list is empty; a null or
        // unavailable entry forces the refresh below.
        OrderShippingMethod order_selected_method = CollectionUtil.firstOrNull(order.getShippingMethods());

        // Only perform API request if:
        // - Available methods have not been synchronized OR
        // - Previously selected method is no longer available OR
        // - Order has errors

        if (!order.getSelectedShippingMethod().isSynced()
                || order_selected_method == null
                || !order_selected_method.isAvailable()
                || order.hasErrors()) {

            OrderShippingMethod orderShippingMethodRepo = OrderShippingMethod.create(action.getDataObject());
            Date now = new Date();

            // Mark each existing child method, remove from this collection once we touch it.
            // Any values left are now stale.
            DataObjectFilter stale_filter = new DataObjectFilter();
            stale_filter.parentId = order.getId();
            // Keyed by uid. Each method the server returns is removed at the end of its loop pass,
            // so whatever remains afterwards is a local record the server no longer lists.
            HashMap<String, OrderShippingMethod> leftOverShippingMethods = orderShippingMethodRepo.queryMap(stale_filter);

            String url_path = "order/availableshipmethods?" + authQuery;
            boolean changed = false;

            URL url = ((ATGAuthority) authority).buildApiUrl(url_path);

            if (url == null) {
                action.failWithError(new AppError(action.getSessionKey(), "invalid_url", url_path, true));
            } else {

                HttpRequest ht = new HttpRequest(url);
                atgAuthority.applyHeaders(ht, action, true);
                ht.send();

                // A non-200 response is passed to the authority and skips straight to the
                // cancellation check, leaving local records untouched.
                if (ht.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    ((ATGAuthority) authority).handleUnexpectedResponse(action, ht);
                } else {
                    // A null parse result also leaves all local records as they were.
                    JSONArray response = ATGAPI.parseJsonArray(ht, action);
                    if (response != null) {
                        // Counts the entries actually applied, skipping malformed ones; zero
                        // protects the selected method in the deletion loop below.
                        int processedShippingMethodsCount = 0;

                        for (int i = 0; i < response.length(); i++) {
                            JSONObject methodJson = JsonUtil.getJSONObjectAt(response, i);
                            if (methodJson == null) {
                                Logger.e("ATGCheckoutShippingMethodSyncAPI", "Unexpected element in array: ");
                                continue;
                            }

                            // The method field is the server uid; an element without it is
                            // skipped, so its old local record stays in the leftover map and is
                            // deleted later.
                            String methodUid = JsonUtil.getString(methodJson, "method");
                            if (methodUid == null) {
                                Logger.e("ATGCheckoutShippingMethodSyncAPI", "Missing method field: " + methodJson);
                                continue;
                            }

                            // The record for this order and server uid is obtained here and filled
                            // in by the update call further down.
                            OrderShippingMethod shipping_method = orderShippingMethodRepo.createForKey(order.getId(), methodUid);
                            String name = JsonUtil.getString(methodJson, "methodDesc");
                            Currency methodCost;
                            String unformattedAmount = JsonUtil.getString(methodJson, "amount");
                            if (unformattedAmount == null) {
                                methodCost = null;
                            } else {
                                // Commas become dots and every other character except digits and
                                // dots is dropped, so "$7,95" turns into 7.95. A value with two
                                // separators such as "1,299.00" becomes "1.299.00", which
                                // Double.valueOf rejects, so the cost is stored as null.
                                unformattedAmount = unformattedAmount.replace(",", ".");
                                StringBuilder bld = new StringBuilder();
                                for (char c : unformattedAmount.toCharArray()) {
                                    if (Character.isDigit(c) || (c == '.')) {
                                        bld.append(c);
                                    }
                                }
                                try {
                                    methodCost = Currency.fromDouble(Double.valueOf(bld.toString()));
                                } catch (NumberFormatException e) {
                                    // An amount that cannot be read stores a null cost
                                    Logger.e("ATGCheckoutShippingMethodSyncAPI", "Unreadable amount: " + unformattedAmount);
                                    methodCost = null;
                                }
                            }

                            // A missing day estimate counts as 0.0 days.
                            Integer min_time_n = JsonUtil.getInteger(methodJson, "estimateMinDays");
                            double min_time = (min_time_n == null)
                                    ? 0.0 : Double.valueOf(min_time_n);

                            Integer max_time_n = JsonUtil.getInteger(methodJson, "estimateMaxDays");
                            double max_time = (max_time_n == null)
                                    ? 0.0 : Double.valueOf(max_time_n);

                            // A date given in the listing itself makes the separate estimate
                            // request below unnecessary.
                            String delivery_date = JsonUtil.getString(methodJson, "deliveryDate");

                            Date delivery_date_date = null;
                            if (delivery_date != null) {
                                delivery_date_date = parseDeliveryDate(delivery_date);
                            }

                            Date shipping_method_last_updated = shipping_method.getTimestamp();
                            // With no stored timestamp the difference is 0, so no estimate is
                            // fetched; a record last updated 25 hours ago gives 90,000,000 ms,
                            // which exceeds one day and triggers the fetch.
                            long delta_millis = now.getTime()
                                    - ((shipping_method_last_updated != null)
                                    ? shipping_method_last_updated.getTime()
                                    : now.getTime());
                            boolean update_shipping_estimate = delta_millis > oneDayMillis;

                            String messageToCustomer = null;

                            // The estimate is fetched only when the listing carried no readable
                            // date and the stored data is more than a day old.
                            if ((delivery_date_date == null) && update_shipping_estimate) {
                                String msg = "order/estimateddelivery/";
                                String url_path_deliveryestimate = new StringBuilder(msg).append(shipping_method.getServerUid()).append("?").append(authQuery).toString();
                                url = atgAuthority.buildApiUrl(url_path_deliveryestimate);
                                // A failed estimate lookup is only logged; the method is still
                                // stored with whatever the listing provided.
                                if (url == null) {
                                    Logger.e("ATGCheckoutShippingMethodSyncAPI", "Invalid shipping method URL: " + url_path_deliveryestimate);
                                } else {
                                    HttpRequest httpRequest = new HttpRequest(url);
                                    atgAuthority.applyHeaders(httpRequest, action, true);
                                    httpRequest.send();

                                    int rs_status_code = httpRequest.getResponseCode();

                                    if (rs_status_code != HttpURLConnection.HTTP_OK) {
                                        Logger.e("ATGCheckoutShippingMethodSyncAPI", "Bad response for shipping date estimate " + rs_status_code + " URL: " + url_path_deliveryestimate);
                                    } else {
                                        byte[] responseBytes = httpRequest.getResponseBytes();
                                        if (responseBytes == null || responseBytes.length == 0) {
                                            Logger.e("ATGCheckoutShippingMethodSyncAPI", "No payload in response");
                                        } else {
                                            DeliveryInfo info;
                                            JSONObject estimateJson = null;
                                            try {
                                                // Any exception while decoding or parsing the body
                                                // leaves estimateJson null, so no estimate is
                                                // applied.
                                                estimateJson = new JSONObject(new String(responseBytes, StandardCharsets.UTF_8));
                                            } catch (Exception e) {
                                                // An unreadable payload is treated as no estimate
                                            }

                                            if (estimateJson != null) {
                                                Date deliveryDateDate = null;
                                                String deliveryDateResponse = JsonUtil.getString(estimateJson, "deliveryDate");
                                                if (deliveryDateResponse != null) {
                                                    deliveryDateDate = parseDeliveryDate(deliveryDateResponse);
                                                }

                                                String deliveryMessage = JsonUtil.getString(estimateJson, "deliveryMessage");
                                                // An empty message is turned into null so it does
                                                // not count toward eligibility below.
                                                if (deliveryMessage != null && deliveryMessage.isEmpty()) {
                                                    deliveryMessage = null;
                                                }

                                                info = new DeliveryInfo(deliveryDateDate, deliveryMessage);
                                            } else {
                                                info = null;
                                            }

                                            // Values from the estimate replace the listing's date,
                                            // which was null to reach this point, and supply the
                                            // customer message.
                                            if (info != null) {
                                                delivery_date_date = info.deliveryDate;
                                                messageToCustomer = info.deliveryMessage;
                                            }
                                        }
                                    }
                                }
                            }

                            // parseDeliveryDate returns null for a missing or malformed shipDate,
                            // so this never throws for that field.
                            Date shipDate = parseDeliveryDate(JsonUtil.getString(methodJson, "shipDate"));

                            // A method counts as eligible when it has a delivery date or a
                            // non-empty customer message, e.g. a message alone is enough.
                            boolean eligibleFromAPIResponse = (delivery_date_date != null) || ((messageToCustomer != null) && (messageToCustomer.length() > 0));
                            // Day estimates are stored in seconds, so 3 days become 259,200.0;
                            // changed turns true whenever update reports a difference.
                            if (shipping_method.update(name, methodCost, min_time * oneDaySeconds, max_time * oneDaySeconds, delivery_date_date, messageToCustomer, shipDate, now, eligibleFromAPIResponse, action.getCallingContext())) {
                                changed = true;
                            }

                            // Removing by uid marks this record as still present on the server.
                            leftOverShippingMethods.remove(shipping_method.getUid());
                            processedShippingMethodsCount++;
                        }

                        // Anything left over in this hashmap has not been synced with the server.
                        // This indicates that it has been deleted since we last sync'd.
                        // Now we have to delete these and potentially reassign the order's supported
                        // method if we removed the selected one.
                        OrderShippingMethod selected_method = order.getSelectedShippingMethod().getShippingMethod();
                        // Every record left here is deleted, except the selected method when the
                        // server returned zero usable methods, so a selection is not lost to an
                        // empty response.
                        for (OrderShippingMethod s : leftOverShippingMethods.values()) {
                            String shipID = s.getServerUid();
                            if (selected_method != null && shipID != null && shipID.equals(selected_method.getServerUid()) && processedShippingMethodsCount == 0) {
                                // Keep the selected method when the server returned no methods
                                continue;
                            }
                            changed = true;
                            s.delete();
                        }

                        // If we're returning a set of methods but have none selected, select the only one if there is exactly one
                        if (changed) {

                            // With no selection left, a single remaining method is chosen
                            // automatically; otherwise the selection is written with a null uid.
                            if (order.getSelectedShippingMethod().getShippingMethod() == null) {
                                String select_method_uid = null;
                                ArrayList<OrderShippingMethod> methods = (ArrayList<OrderShippingMethod>) order.getShippingMethods();
                                if (methods.size() == 1) {
                                    select_method_uid = methods.get(0).getUid();
                                }
                                order.getSelectedShippingMethod().update(select_method_uid, null, "network", new ArrayList<ErrorState>(), now, false, action.getCallingContext());
                            }

                            // Runs only after a stored value changed or a record was deleted.
                            DataObjectStatus.markChanged(order, action.getCallingContext());
                        }
                    }
                }
            }

            // A cancellation during the callbacks above ends the method without calling succeed.
            if (action.isCancelled()) {
                // Disposed during callback, do nothing
                return;
            }
        }

        // The second phase runs whenever the selection is not synced, whether or not the first
        // phase ran.
        if (!order.getSelectedShippingMethod().isSynced()) {

            Date now = new Date();
            String orderMethodUid;
            OrderSelectedShippingMethod orderSelectedShippingMethod;

            OrderSelectedShippingMethod orderSelectedShippingMethodRepo = OrderSelectedShippingMethod.create(action.getDataObject());
            // The selection record is looked up by the order id, so each order has at most one.
            orderSelectedShippingMethod = DataObjectKt.findByUid(orderSelectedShippingMethodRepo, order.getId());
            orderMethodUid = (orderSelectedShippingMethod != null) ? orderSelectedShippingMethod.getShippingMethodServerUid() : null;

            // Leaving this block early skips reloading the current order
            addShipMethod:
            {
                // Filled from the add-ship-method response when possible; otherwise the current
                // order is fetched separately before it is applied.
                JSONObject getCurrentOrderResponse = null;

                // The POST is sent only when a method has been chosen and that choice is not yet
                // synced; otherwise control goes straight to reloading the order.
                if (orderMethodUid != null && !orderSelectedShippingMethod.isSynced()) {
                    String url_path = "order/addshipmethod/" + orderMethodUid + "?" + authQuery;
                    URL url = atgAuthority.buildApiUrl(url_path);
                    if (url == null) {
                        action.failWithError(new AppError(action.getSessionKey(), "invalid_url", url_path, true));
                        // Leaving the block skips the order reload and goes to the cancellation
                        // check.
                        break addShipMethod;
                    } else {
                        HttpRequest ht = new HttpRequest(url);
                        atgAuthority.applyHeaders(ht, action, true);
                        // The request is a form-encoded POST; the method uid travels in the path.
                        ht.setHeader("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                        ht.setMethod("POST");
                        ht.send();

                        if (ht.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            ((ATGAuthority) authority).handleUnexpectedResponse(action, ht);
                            break addShipMethod;
                        } else {
                            JSONObject json_result = ATGAPI.parseJsonObject(ht, action);

                            if (json_result != null) {
                                String errorCode = JsonUtil.getString(json_result, "errorCode");

                                // Three outcomes are handled: a success result, a known errorCode,
                                // and any other failure.
                                if ("success".equals(JsonUtil.getString(json_result, "result"))) {

                                    // if localChangeDate is null pick the current date
                                    Date orderShippingMethodSelectionChangeDate = (orderSelectedShippingMethod.getTimestamp() != null) ? orderSelectedShippingMethod.getTimestamp() : now;

                                    // If local changes already overruled these network changes ignore it
                                    if (orderShippingMethodSelectionChangeDate == null || orderShippingMethodSelectionChangeDate.getTime() <= now.getTime()) {
                                        // Guard: the stored change time, or now when it is
                                        // missing, must not be later than now; a selection changed
                                        // locally after now keeps its own state. Here the server's
                                        // error text is stored and the selection is marked synced.
                                        orderSelectedShippingMethod.update(orderMethodUid, JsonUtil.getString(json_result, "error"), "network", new ArrayList<ErrorState>(), now, true, action.getCallingContext());
                                    }

                                    // Reusing the order embedded in this response can spare the
                                    // separate fetch below.
                                    getCurrentOrderResponse = ATGGetCurrentOrderAPI.extractMatchingOrder(json_result, order);

                                } else if (errorCode != null) {
                                    // Check against known error codes.
                                    ErrorState error_state = Validation.errorStateForErrorCode(errorCode, null, "network", StringUtil.stripHtml(JsonUtil.getString(json_result, "error")));
                                    // An errorCode that Validation does not recognise stores no
                                    // error state.
                                    if (error_state != null) {
                                        ArrayList<ErrorState> error_list = new ArrayList<>();
                                        error_list.add(error_state);

                                        Date orderShippingMethodSelectionChangeDate = (orderSelectedShippingMethod.getTimestamp() != null) ? orderSelectedShippingMethod.getTimestamp() : now;

                                        if (orderShippingMethodSelectionChangeDate.getTime() <= now.getTime()) {
                                            // Known error codes are recorded against the shipping
                                            // address, not the selection.
                                            OrderShippingAddress address = order.getShippingAddress();
                                            if (address != null) {
                                                address.updateAndValidateShipDestination("network", error_list, now, true, action.getCallingContext());
                                            }
                                        }
                                    }

                                    getCurrentOrderResponse = ATGGetCurrentOrderAPI.extractMatchingOrder(json_result, order);
                                } else {


                                    ArrayList<ErrorState> errorList = new ArrayList<>();
                                    // The branch is reached only after a 200, so the stored status
                                    // code is "200".
                                    String statusCode = String.valueOf(ht.getResponseCode());
                                    String errorString = JsonUtil.getString(json_result, "error");

                                    if (errorString != null) {
                                        Config config = Config.getInstance();
                                        // When the error text contains any configured excerpt, the
                                        // action succeeds at once and no errors are stored or
                                        // reloaded.
                                        ArrayList<String> atgShippingMethodChangedErrorExcerpts = new ArrayList<>(config.getAtgBagNotReadyForCheckoutExcerpts());
                                        // The bag is not ready for checkout: don't save these errors.
                                        for (String ex : atgShippingMethodChangedErrorExcerpts) {
                                            if (errorString.contains(ex)) {
                                                action.succeed();
                                                break addShipMethod;
                                            }
                                        }

                                        // Each comma-separated part becomes its own ErrorState, so
                                        // "A,B" yields two errors.
                                        String[] error_msgs = errorString.split(",");
                                        for (String err : error_msgs) {
                                            ErrorState error_state = new ErrorState("network", statusCode, err, null, null);
                                            errorList.add(error_state);
                                        }
                                    }

                                    // If we don't know the error code, show a default error message.
                                    if (errorList.size() == 0) {
                                        // The fallback error keeps the raw response body alongside
                                        // the localised default message.
                                        String defaultMsg = Controller.getInstance().getString(R.string.error_shipping_method_default);
                                        errorList.add(new ErrorState("network", statusCode, defaultMsg, null, ht.getResponseString()));
                                    }

                                    Date orderShippingMethodSelectionChangeDate = (orderSelectedShippingMethod.getTimestamp() != null) ? orderSelectedShippingMethod.getTimestamp() : now;

                                    if (orderShippingMethodSelectionChangeDate == null || orderShippingMethodSelectionChangeDate.getTime() <= now.getTime()) {
                                        // The errors are stored on the selection, which is marked
                                        // synced.
                                        orderSelectedShippingMethod.update(orderMethodUid, null, "network", errorList, now, true, action.getCallingContext());
                                    }

                                    // Only an error text equal to the configured invalid-method
                                    // string goes on to delete the method; any other text succeeds
                                    // here and skips the reload.
                                    if (!Objects.equals(errorString, Config.getInstance().getAtgInvalidShippingMethod())) {
                                        action.succeed();
                                        break addShipMethod;
                                    }

                                    // The rejected method record is deleted and the selection is
                                    // cleared but keeps its errors, then the current order is
                                    // reloaded.
                                    DataObject selected_shipping_method = orderSelectedShippingMethod.getShippingMethod(); // Gets Selected Shipping Method
                                    if (selected_shipping_method != null) {
                                        selected_shipping_method.delete();
                                    }

                                    orderSelectedShippingMethod.update(null, null, "network", errorList, now, false, action.getCallingContext());
                                }
                            } else {
                                break addShipMethod;
                            }

                        }
                    }
                }

                if (getCurrentOrderResponse == null) {
                    getCurrentOrderResponse = ATGGetCurrentOrderAPI.fetchCurrentOrder(action);
                }

                if (getCurrentOrderResponse != null) {
                    // Element 0 tells whether a shipping group was found and element 1 whether
                    // applying the order changed local data.
                    boolean[] result = ATGGetCurrentOrderAPI.applyOrderJson(order, getCurrentOrderResponse, action);
                    boolean foundShippingGroup = result[0];
                    boolean changed = result[1];
                    if (foundShippingGroup) {
                        JSONArray array = JsonUtil.getJSONArray(getCurrentOrderResponse, "shippingGroups");
                        if (array == null) {
                            // if there is still no shipping group and this is Google Pay, don't retry
                            if (order.getPaymentFlow() == OrderPaymentFlow.ANDROID_PAY) {
                                // For this payment flow a missing group is accepted and the action
                                // succeeds.
                                Logger.w("ATGCheckoutShippingMethodSyncAPI", "Shipping Group is still null after resyncing order shipping methods, we are ignoring this on purpose for Google Pay");
                                action.succeed();
                            }
                            // we have already tried once, so we can't try again without risking an infinite loop
                            else if (isRetry) {
                                // The nested call is already running with isRetry true, so it
                                // succeeds instead of recursing again.
                                Logger.w("ATGCheckoutShippingMethodSyncAPI", "Shipping Groups is still nil after resyncing order shipping methods");
                                action.succeed();
                            } else if (orderSelectedShippingMethod == null || orderSelectedShippingMethod.isDeleted()) {
                                action.succeed();
                            } else {
                                // The selection is marked unsynced so the nested call repeats the
                                // POST; recursion stops at one level because it passes true.
                                orderSelectedShippingMethod.unsyncAndSync(false, action.getCallingContext());
                                syncShippingMethods(action, true);
                            }
                        } else {

                            // Only the first shipping group is read; its method and description
                            // may each be missing.
                            JSONObject shippingGroup = JsonUtil.getJSONObjectAt(array, 0);
                            String selectedShippingMethodUid = null;
                            String selectedShippingMethodName = null;
                            if (shippingGroup != null) {
                                selectedShippingMethodUid = JsonUtil.getString(shippingGroup, "shippingMethod"); // Provides shippingMethodUid for Selected Shipping Method
                                selectedShippingMethodName = JsonUtil.getString(shippingGroup, "shipMethodDescription");
                            }

                            if (orderSelectedShippingMethod == null) {
                                // A selection record is created when none exists, so the update
                                // below has a target.
                                orderSelectedShippingMethod = orderSelectedShippingMethodRepo.createByOrderUid(order.getId());
                            }

                            // if localChangeDate is null pick the current date
                            Date orderShippingMethodSelectionChangeDate = (orderSelectedShippingMethod.getTimestamp() != null) ? orderSelectedShippingMethod.getTimestamp() : now;
                            // If local changes already overruled these network changes ignore it
                            if (orderShippingMethodSelectionChangeDate == null || orderShippingMethodSelectionChangeDate.getTime() <= now.getTime()) {

                                // Ensure we have a shipping method matching this response
                                if (selectedShippingMethodUid != null) {
                                    OrderShippingMethod orderShippingMethod = OrderShippingMethod.create(action.getDataObject());
                                    // When the server's selected method has no local record, all
                                    // of the order's methods are deleted and one is created from
                                    // the group data, labelled by its description or, failing
                                    // that, its uid, and marked eligible.
                                    OrderShippingMethod method = orderShippingMethod.findForKey(order.getId(), selectedShippingMethodUid);
                                    // Start from clean slate - remove all existing shipping methods if the selected method is new
                                    if (method == null) {
                                        DataObjectFilter stale_filter = new DataObjectFilter();
                                        stale_filter.parentId = order.getId();
                                        for (Object shippingMethod : orderShippingMethod.findAll(stale_filter)) {
                                            ((OrderShippingMethod) shippingMethod).delete();
                                        }

                                        String label = (selectedShippingMethodName != null) ? selectedShippingMethodName : selectedShippingMethodUid;
                                        orderShippingMethod.createForKey(order.getId(), selectedShippingMethodUid).update(label, null, null, null, null, null, null, now, true, action.getCallingContext());
                                    }
                                }

                                // The existing shipping info is kept while the uid, an empty error
                                // list and the synced flag are written.
                                if (orderSelectedShippingMethod.update(selectedShippingMethodUid, orderSelectedShippingMethod.getShippingInfo(), "network", new ArrayList<ErrorState>(), now, true, action.getCallingContext())) {
                                    changed = true;
                                }
                            }

                            if (changed) {
                                DataObjectStatus.markChanged(order, action.getCallingContext());
                            }
                        }
                    }
                }
            }

            // A cancellation during this phase ends the method without calling succeed.
            if (action.isCancelled()) {
                // Disposed during callback, do nothing
                return;
            }
        }

        // Reached after both phases when the action was not cancelled, including paths that
        // already reported success or failure above.
        action.succeed();
    }

    /**
     * Expects text with exactly one comma, a prefix and then an MM/dd/yyyy date; a bare date with
     * no comma, or text with two commas, gives null without logging. Input that does not start
     * with a parsable date after the comma is logged and also gives null.
     */
    private static @Nullable Date parseDeliveryDate(@Nullable String deliveryDate) {

        String datePart = null;
        if (deliveryDate != null) {
            String[] parsed = deliveryDate.split(",");
            if ((parsed != null) && (parsed.length == 2)) {
                datePart = parsed[parsed.length - 1].trim();
            }
        }

        Date parsedDeliveryDate = null;
        if (datePart != null) {
            try {
                // The formatter is created on first use with the device's default locale and time
                // zone and is reused by later calls.
                if (dateFormat == null) {
                    dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                    dateFormat.setTimeZone(TimeZone.getDefault());
                }

                parsedDeliveryDate = dateFormat.parse(datePart);
            } catch (ParseException e) {
                Logger.e("ATGCheckoutShippingMethodSyncAPI", "Error parsing date string", e);
                parsedDeliveryDate = null;
            }

            if (parsedDeliveryDate == null) {
                Logger.e("ATGCheckoutShippingMethodSyncAPI", "Could not read date from: " + deliveryDate);
                return null;
            }
        }
        return parsedDeliveryDate;
    }

    /**
     * Shared by every call of parseDeliveryDate.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Holds the date and message read from one estimate response; either may be null.
     */
    private static class DeliveryInfo {
        private Date deliveryDate;
        private String deliveryMessage;

        DeliveryInfo(Date deliveryDate, String deliveryMessage) {
            this.deliveryDate = deliveryDate;
            this.deliveryMessage = deliveryMessage;
        }
    }
}
