/*
 * Sends a wallet order update to the order endpoint and merges the returned order into the local
 * shopping bag. updateWalletOrder builds a POST from the WalletOrderUpdateAction's item, address,
 * shipping method and pickup-store data, and sends it. It then checks that the response carries a
 * known order state and applies the order JSON through ATGGetCurrentOrderAPI.applyOrderJson. Next
 * it reconciles each returned commerce item with the local OrderItem records and deletes synced
 * local items the response no longer lists. When anything changed, the order is marked changed and
 * a shipping-method sync starts before the action succeeds.
 */
package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.Currency;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.LocalDBPrefs;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderItem;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.OrderShippingMethod;
import com.veldevan.shop.model.OrderState;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.network.atgapi.action.WalletOrderUpdateAction;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGWalletOrderUpdateAPI {
    public static void updateWalletOrder(@NonNull final WalletOrderUpdateAction action) {
        final Authority authority = action.getAuthority();
        // Only an ATGAuthority can build the locale query and API URL used below, so any other
        // authority fails the action at once.
        if (!(authority instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        ATGAuthority atgAuthority = (ATGAuthority)authority;

        String urlQuery = atgAuthority.buildLocaleQuery(action, null, false, true);
        if (urlQuery == null) return;
        String path = "order/walletorderupdate?" + urlQuery;

        URL url = atgAuthority.buildApiUrl(path);
        if (url == null) {
            action.failWithError(new AppError(action.getSessionKey(), "invalid_url", path, true));
            return;
        }
        HttpRequest request = new HttpRequest(url);
        authority.addHeaders(request, action);

        // b records whether the item parameters were posted; it sets isPDP and decides whether the
        // bag uid is stashed further down.
        boolean b = false;

        Integer quantity = action.getItemCount();
        String currencyCode = action.getCurrencyCode();
        String countryCode = action.getCountryCode();
        // All three values must be present and the count must be positive; a count of 0 or a
        // missing code leaves the three item parameters out and sends isPDP=false.
        if ((quantity != null) && (quantity > 0) && (currencyCode != null) && (countryCode != null))
        {
            b = true;
            request.setPostParam(currencyCode, "productId");
            request.setPostParam(countryCode, "catalogRefIds");
            request.setPostParam(String.valueOf(quantity), "quantity");
        }
        request.setPostParam(b ? "true" : "false", "isPDP");

        ATGAPI.populateShipAddress(action.getAddress(), request, true);

        OrderShippingMethod shippingMethod = action.getShippingMethod();

        String shipMethodName = null;
        if (shippingMethod != null)
            shipMethodName = shippingMethod.getServerUid();
        request.setPostParam(shipMethodName, "shipMethodName");

        // isUpdateShipMethodOnly is sent only when the shipping method is the sole input: no
        // address and both codes null or empty.
        if ((shippingMethod != null) && (action.getAddress() == null) && TextUtils.isEmpty(action.getCurrencyCode()) && TextUtils.isEmpty(action.getCountryCode()))
        {
            request.setPostParam("true", "isUpdateShipMethodOnly");
        }

        request.setPostParam("androidPay", "walletType");

        request.setPostParam("shopapp", "origin");

        // Delivery type and pickup store are posted only when isBopisEnabled() is true and
        // Config.isBBR() is false.
        if (Config.getInstance().isBopisEnabled() && !Config.isBBR())
        {
            String value = null;

            // Add store information.
            value = action.getOrderType().getLegacyValue();
            if (value != null)
                request.setPostParam(value, "deliveryType");

            // value is reset to null when there is no store, so the deliveryType string is never
            // reposted as pickupStoreInfo.
            Store pickupStore = action.getStore();
            if (pickupStore != null)
                value = pickupStore.pickupStoreJSON();
            else
                value = null;

            if (value != null)
                request.setPostParam(value, "pickupStoreInfo");
        }

        // container wraps the action's data object; its current bag is the order that gets updated
        // and searched for items.
        Order container = new Order(action.getDataObject());

        // Only on the item-parameter path, and only when a bag uid exists, the current bag's uid
        // is stashed in its prefs (if it has prefs) and then cleared with
        // updateShoppingBagUid(false, null) before the request goes out.
        if (b && container.hasShoppingBagUid())
        {
            Order current = container.getCurrentBag();
            LocalDBPrefs prefs = current.getPrefs();
            if (prefs != null) prefs.setStashedShoppingBagUid(current.getUid());
            current.updateShoppingBagUid(false, null);
        }

        request.send();

        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            authority.handleUnexpectedResponse(action, request);
            return; } // no success message here

        JSONObject root = ATGGetCurrentOrderAPI.parseOrderResponse(request, action, "read finalized order", new ArrayList<String>());
        if (root == null) return;

        // The order JSON must carry a state that OrderState.findByMessage recognizes, otherwise
        // the action fails with missing_order_state_in_response.
        String stateString = JsonUtil.getString(root, "state");
        if (OrderState.findByMessage(stateString) == null) {
            action.failWithError(new AppError(action.getSessionKey(), "missing_order_state_in_response", request));
            return; }

        Order order = container.getCurrentBag();
        order.setPaymentFlow(OrderPaymentFlow.ANDROID_PAY, null);

        DataObjectFilter filter = new DataObjectFilter();
        filter.yearCode = order.getUid();
        // itemUids starts as the order's existing local items keyed by uid; each item matched in
        // the response is removed, so whatever remains afterwards was not returned by the server.
        HashMap<String, DataObject> itemUids = container.queryMap(filter);

        // One shared instant is used, so every new item gets the same timestamp and the stale-item
        // check below compares against that same moment.
        Date date = new Date();

        boolean dataModelChanged;

        // applyOrderJson returns {success, changed} for the order-level fields; item changes found
        // below are OR-ed into changed.
        boolean[] successAndChanged = ATGGetCurrentOrderAPI.applyOrderJson(order, root, action);
        boolean success = successAndChanged[0];
        boolean changed = successAndChanged[1];
        if (success) {
            OrderItem parent = new OrderItem(order);

            JSONArray itemArray = JsonUtil.getJSONArray(root, "commerceItems");
            if (itemArray != null)
            {
                for (int i = 0; i < itemArray.length(); i++)
                {
                    JSONObject itemJson = JsonUtil.getJSONObjectAt(itemArray, i);

                    JSONObject auxiliaryData = JsonUtil.getJSONObject(itemJson, "auxiliaryData");
                    JSONObject proDetails = JsonUtil.getJSONObject(auxiliaryData, "prodDetails");
                    JSONObject skuSummary = JsonUtil.getJSONObject(auxiliaryData, "skuSummary");

                    String productUid = JsonUtil.getString(proDetails, "id");
                    // The SKU id is cut to its last segment so it matches the catalogRefUid that
                    // local items use.
                    String catalogRefUid = ATGAPI.getLastSegment(JsonUtil.getString(skuSummary, "id"));
                    JSONObject priceInfo = JsonUtil.getJSONObject(itemJson, "priceInfo");

                    // An item missing any of these pieces is logged and skipped, and its local
                    // counterpart stays in itemUids.
                    if ((auxiliaryData != null) && (proDetails != null) && (skuSummary != null) && (productUid != null) && (catalogRefUid != null) && (priceInfo != null))
                    {
                        // Items are matched by order uid, product, SKU and order type; an
                        // unmatched one is created, and item stays null to mark it as new.
                        OrderItem item = parent.findItem(order.getUid(), productUid, catalogRefUid, order.getOrderType());

                        OrderItem newItem = item;
                        if (newItem == null)
                            newItem = parent.createItem(order.getUid(), productUid, catalogRefUid, order.getOrderType(), null, null);

                        Integer itemQuantity = JsonUtil.getInteger(itemJson, "quantity");
                        // A missing quantity counts as 0 for quantityInt, while the raw Integer is
                        // passed on unchanged.
                        int quantityInt = (itemQuantity == null) ? 0 : itemQuantity;

                        Date timestamp = null;

                        if (item == null)
                            timestamp = date;
                        else
                            timestamp = item.getTimestamp();

                        // Example: a new item gets timestamp = date, and date.before(date) is
                        // false, so updateQuantity is true; an existing item stamped one minute
                        // after date gets updateQuantity false.
                        boolean updateQuantity = ((timestamp == null) || (date.before(timestamp) == false));

                        // a local change newer than now keeps its quantity and timestamp

                        if ((timestamp != null) && date.before(timestamp)) {
                            quantityInt = newItem.getQuantity(); }
                        else
                            timestamp = date;

                        ArrayList<String> overrideStoreUids = new ArrayList<String>();

                        Double listPrice = JsonUtil.getDouble(priceInfo, "listPrice");
                        Double salePrice = JsonUtil.getDouble(priceInfo, "salePrice");

                        // updateFromServer returns true when it altered the item; the item counts
                        // as non-returnable when either the item or its product says so.
                        if (newItem.updateFromServer(JsonUtil.getString(itemJson, "commerceItemId"), quantityInt, itemQuantity, null, null, null, null, Currency.fromDouble(listPrice),
                                JsonUtil.getBoolean(priceInfo, "discounted"), JsonUtil.getBooleanOrFalse(itemJson, "nonReturnable") || JsonUtil.getBooleanOrFalse(proDetails, "nonReturnable"),
                                JsonUtil.getBoolean(priceInfo, "onSale"), Currency.fromDouble(salePrice), Currency.fromDouble(JsonUtil.getDouble(priceInfo, "rawTotalPrice")),
                                Currency.fromDouble(JsonUtil.getDouble(priceInfo, "amount")), JsonUtil.getString(priceInfo, "currencyCode"), null, order.getOrderType(), order.getFulfillmentType(), "network", overrideStoreUids, timestamp,
                                JsonUtil.getBoolean(skuSummary, "isIneligible"), updateQuantity, action.getCallingContext()))
                        {
                            changed = true;
                        }

                        // Removing the uid marks this local item as still present on the server.
                        itemUids.remove(newItem.getUid()); }
                    else
                        Logger.e("ATGWalletOrderUpdateAPI", "No sku for commerce item " + ((itemJson == null) ? "" : itemJson.toString()));
                }
            }

            // Leftover local items are deleted only when synced and not stamped after date, with a
            // null timestamp counting as date; unsynced or newer local items are kept.
            for (DataObject dataObject : itemUids.values())
            {
                if (dataObject instanceof OrderItem)
                {
                    OrderItem orderItem = ((OrderItem)dataObject);

                    Date updateTimestamp = (orderItem.getTimestamp() == null) ? date : orderItem.getTimestamp();
                    if ((updateTimestamp != null) && (updateTimestamp.getTime() <= date.getTime()) && orderItem.isSynced())
                    {
                        dataObject.delete();
                        changed = true;
                    }
                }
            }

            successAndChanged[0] = true;
            successAndChanged[1] = changed; }

        success = successAndChanged[0];
        dataModelChanged = successAndChanged[1];
        // On failure the item merge was skipped and the method returns without succeeding the
        // action.
        if (!success)
            return;

        if (dataModelChanged) {
            // After a change the shipping methods are resynced; the sync callback forwards only a
            // failure to the wallet action, and success is reported by succeed() below.
            DataObjectStatus.markChanged(order, action.getCallingContext());

            AuthAction shippingSyncAction = new AuthAction(AuthAction.AuthActionType.ShoppingBagShippingMethodSync, action.getDataObject(), action.getCallingContext(), new AuthAction.Callback() {
                @Override
                public void onConcluded(@NonNull AuthAction action2, boolean success, @Nullable AppError error) {
                    if (success == false)
                        action.conclude(success, error, null); }
            });
            ATGCheckoutShippingMethodSyncAPI.syncShippingMethods(shippingSyncAction, false);
        }

        action.succeed();
    }
}
