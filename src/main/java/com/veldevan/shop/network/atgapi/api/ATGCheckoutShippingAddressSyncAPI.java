/*
 * Sends the current bag's shipping address to the ATG order/addshippinginfo endpoint and applies
 * the server's reply to the local order and address objects. syncShippingAddress first runs a
 * profile address sync, may fill a missing email on checkout screens, and posts the address if it
 * is not marked synced. It then applies the returned or freshly fetched order JSON and copies the
 * first shipping group's address back. syncForBopis posts the pickup store's address instead when
 * the bag is a Bopis order, and otherwise hands off to syncShippingAddress. One timestamp per pass
 * keeps server replies from overwriting local edits made later.
 */
package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectKt;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderPaymentFlow;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.model.OrderType;
import com.veldevan.shop.model.Prefs;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Store;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.Authority;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.ui.fragment.BaseFragment;
import com.veldevan.shop.ui.fragment.CheckoutFragment;
import com.veldevan.shop.ui.fragment.CheckoutFragmentV2;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static entry points only, with no instance state; calls share data through the AuthAction's data
 * object and the global Config, Prefs and Controller singletons.
 */
public class ATGCheckoutShippingAddressSyncAPI {

    /**
     * With synchronous false, a reply without shipping groups causes one re-post through a
     * recursive call with synchronous true. With synchronous true, that same case fails the
     * action, so the recursion never goes deeper than one extra pass.
     */
    public static void syncShippingAddress(@NonNull AuthAction action, boolean synchronous) {
        Authority auth = action.getAuthority();
        if (!(auth instanceof ATGAuthority)) {
            // Every later step casts to ATGAuthority and builds ATG URLs, so any other authority
            // is rejected before any network call.
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        // The profile address sync runs first, and its callback concludes the outer action only on
        // failure. The isConcluded check below can only see that failure if the callback has run
        // before syncAddresses returns.
        ATGProfileAddressSyncAPI.syncAddresses(new AuthAction(AuthAction.AuthActionType.ProfileAddressSync, action.getDataObject(), action.getCallingContext(),
                new AuthAction.Callback() {
                    @Override
                    public void onConcluded(@NonNull AuthAction subaction, boolean success, @Nullable AppError error) {
                        if (!success) {
                            action.conclude(success, error, null);
                        }
                    }
                })
        );
        if (action.isConcluded()) {
            return;
        }

        ATGAuthority atgAuthority = (ATGAuthority)auth;
        // When the query is null the method returns without concluding the action itself.
        String query = atgAuthority.buildLocaleQuery(action, null, false, true);
        if (query == null) {
            return;
        }

        // The address is matched to the current bag by the order uid. When it is null, the email
        // step and the POST are skipped, but the current order is still fetched and applied below.
        OrderShippingAddress addresses = OrderShippingAddress.fromDataObject(action.getDataObject());
        Order order = new Order(action.getDataObject()).getCurrentBag();
        OrderShippingAddress address = DataObjectKt.findByUid(addresses, order.getUid());

        BaseFragment target = action.getCallingContext().getFragment();
        // Either checkout fragment version turns on the email repair below; other screens leave a
        // missing email as it is.
        boolean isCheckoutFragment = (target instanceof CheckoutFragment) || (target instanceof CheckoutFragmentV2);

        /* On the checkout screen, apply the profile email to an address that has none,
         * and if the profile has no email either, sync the profile once. */
        if (isCheckoutFragment && address != null && TextUtils.isEmpty(address.getEmail())) {
            // The profile is looked up from the order's data, so the email applied is the one
            // stored for the signed-in profile.
            ProfileInfo profileInfo = new ProfileInfo(order).singleton();
            String email = profileInfo.getEmail();

            if (TextUtils.isEmpty(email)) {
                // The email is read again from the same profileInfo object after the sync. That
                // second read finds a value only if the sync has stored it by the time the call
                // returns.
                ATGProfileInfoSyncAPI.syncProfileInfo(new AuthAction(action, EmptyAuthCallback.instance));

                email = profileInfo.getEmail();
                if (TextUtils.isEmpty(email)) {
                    // The action is failed before the logout runs, so callers see missing_email
                    // and not a logout outcome.
                    action.failWithError(new AppError(action.getSessionKey(), "missing_email"));

                    AuthAction logout = new AuthAction(AuthAction.AuthActionType.Logout, action.getDataObject(), action.getCallingContext(), null);
                    logout.getAuthority().finishLogout(logout);

                    AnalyticsService.getInstance6().logError("Failed to recover user email");
                    return;
                }
                address.setEmail(email, action.getCallingContext());
                // Only the email's hash code is logged, so the address itself does not reach
                // analytics.
                AnalyticsService.getInstance6().logError("Apply email from updated profile: " + email.hashCode());
            } else {
                address.setEmail(email, action.getCallingContext());
                AnalyticsService.getInstance6().logError("Apply email from profile: " + email.hashCode());
            }
        }

        // One timestamp is taken for the whole pass. Every response is applied only if the
        // address's timestamp is not later than this. An address edited while the request was in
        // flight is therefore not overwritten, and a null timestamp counts as now.
        // Taken after the profile email is applied above, so that edit is not newer than the pass.
        Date now = new Date();

        // Set from a successful POST reply; if it stays null, the current order is fetched
        // separately after the POST block.
        JSONObject orderResponse = null;

        // Only an address not marked synced is posted. A synced address goes straight to
        // refreshing the order from the server.
        if (address != null && !address.isSynced()) {
            String path = "order/addshippinginfo?" + query;
            URL url = atgAuthority.buildApiUrl(path);
            if (url == null) {
                action.failWithError(new AppError(action.getSessionKey(), "invalid_url", path, true));
                return;
            }
            HttpRequest request = new HttpRequest(url);
            auth.addHeaders(request, action);
            // canonicalize the phone number so that area code can be used.
            String[] tupe = ATGAPI.splitPhoneNumber(address.getAddressLine3());
            // splitPhoneNumber returns the local number at index 0 and the area code at index 1;
            // both are posted as separate fields below.
            String phoneNumber = tupe[0];
            String areaCode = tupe[1];

            ProfileAddress profileAddress = address.getProfileAddress();
            // addressId is posted only when the shipping address is linked to a profile address
            // that has a server uid.
            String addressId = (profileAddress != null) ? profileAddress.getServerUid() : null;
            if (addressId != null) {
                request.setPostParam(addressId, "addressId");
            }
            request.setPostParam(address.getState(), "state");
            request.setPostParam(address.getCountryCode(), "country");
            request.setPostParam(address.getFirstName(), "firstName");
            request.setPostParam(address.getLastName(), "lastName");
            request.setPostParam(areaCode, "areaCode");
            request.setPostParam(phoneNumber, "phoneNumber");
            request.setPostParam(address.getAddressLine1(), "address1");
            request.setPostParam(address.getAddressLine2(), "address2");
            request.setPostParam(address.getCity(), "city");
            request.setPostParam(address.getPostalCode(), "postalCode");
            // suggestionSelected is sent when the address holds its own choice or the profile
            // address asked for a DAV check. The address's value wins, then the profile address's,
            // else false. Example: address null and profile null after a requested check posts
            // "false".
            if (address.getUsingDavSuggestion() != null || (profileAddress != null && profileAddress.getHasRequestedDavCheck())) {
                Boolean davSuggestion = address.getUsingDavSuggestion();
                Boolean profileDavSuggestion = (profileAddress != null) ? profileAddress.getUsingDavSuggestion() : null;
                Boolean value = (davSuggestion != null) ? davSuggestion : ((profileDavSuggestion != null) ? profileDavSuggestion : false);
                request.setPostParam(String.valueOf(value), "suggestionSelected");
            }
            request.setPostParam(address.getEmail(), "email");

            AppError fatalError = null;

            // In BBR a missing selected store is only recorded here and reported after this block,
            // so no request is sent without a store number.
            if (Config.isBBR() || Config.getInstance().isBopisEnabled()) {
                if (Config.isBBR()) {
                    String selectedStoreUid = Prefs.getInstance().getSelectedStoreUid();
                    if (selectedStoreUid != null) {
                        request.setPostParam(selectedStoreUid, "storeNumber");
                    } else {
                        fatalError = new AppError("No store was selected", "error.app.atg", "missing_store", request);
                    }
                }
                // For a Bopis bag this posts suggestionSelected as false and adds the legacy
                // delivery type next to the address fields.
                if (fatalError == null && order.getOrderType() == OrderType.Bopis) {
                    request.setPostParam(String.valueOf(false), "suggestionSelected");
                    request.setPostParam(OrderType.Bopis.getLegacyValue(), "deliveryType");
                }
            }
            if (fatalError != null) {
                action.failWithError(fatalError);
                return;
            }
            request.send();

            // Only 200 replies are parsed; 500 is logged first and then, like every other code,
            // passed to handleUnexpectedResponse.
            switch (request.getResponseCode()) {
                case HttpURLConnection.HTTP_OK: {
                    JSONObject response = ATGAPI.parseJsonObject(request, action);
                    // When parsing yields null the method returns without concluding the action
                    // itself.
                    if (response == null) {
                        return;
                    }
                    if ("success".equals(JsonUtil.getString(response, "result"))) {
                        // On success the order in the reply is applied below; if no matching order
                        // is found there, it is fetched separately.
                        orderResponse = ATGGetCurrentOrderAPI.extractMatchingOrder(response, order);
                    } else {
                        // Failure replies are sorted in turn: DAV suggestion, configured "not
                        // found" text, known error code, then generic error text. In each sorted
                        // case the action still succeeds, and the problem is stored on the address
                        // as ErrorStates.
                        JSONArray davResponse = JsonUtil.getJSONArray(response, "davResponse");
                        String errorMessage = JsonUtil.getString(response, "error");
                        String errorCode = JsonUtil.getString(response, "errorCode");

                        ArrayList<ErrorState> errors;

                        if (davResponse != null) {
                            // Only the first suggestion is used. If it lacks address1, none of the
                            // later branches in this chain runs, and handling drops to the generic
                            // error text below.
                            JSONObject first = JsonUtil.getJSONObjectAt(davResponse, 0);
                            String suggestionForAddress1 = JsonUtil.getString(first, "address1");
                            if (first != null && suggestionForAddress1 != null) {
                                errors = new ArrayList<>();
                                errors.add(new ErrorState("network", "dav_suggestion_pending", Controller.getInstance().getString(R.string.dav_errorcode_suggestion_pending), null, request.getResponseString()));

                                // A null address timestamp counts as now. Example: pass started at
                                // 10:00:00 and the address was edited at 10:00:05, so 10:00:05 >
                                // 10:00:00 and the suggestion is not written over the newer edit.
                                Date lastUpdateTimestamp = (address.getTimestamp() != null) ? address.getTimestamp() : now;
                                if (lastUpdateTimestamp == null || lastUpdateTimestamp.getTime() <= now.getTime()) {
                                    address.updateDavFields(suggestionForAddress1, JsonUtil.getString(first, "address2"), JsonUtil.getString(first, "city"), JsonUtil.getString(first, "state"), JsonUtil.getString(first, "countryCode"), JsonUtil.getString(first, "postalCode"), "network", errors, now, true, action.getCallingContext());
                                }
                                action.succeed();
                                return;
                            }
                        } else if (errorMessage != null && StringUtil.containsAny(StringUtil.stripHtml(errorMessage), Config.getInstance().getAtgDAVAddressNotFoundExcerpt())) {
                            // The server text, stripped of HTML, is compared against configured
                            // excerpts, so matching depends on Config and not on an error code.
                            errors = new ArrayList<>();
                            errors.add(new ErrorState("network", "dav_address_not_found", Controller.getInstance().getString(R.string.dav_errorcode_address_not_found), null, request.getResponseString()));

                            Date lastUpdateTimestamp = address.getTimestamp();
                            // Same timestamp guard as above: a null timestamp counts as now and is
                            // always applied.
                            if ((lastUpdateTimestamp == null ? now : lastUpdateTimestamp).getTime() <= now.getTime()) {
                                address.updateAndValidateShipDestination("network", errors, now, true, action.getCallingContext());
                            }

                            action.succeed();
                            return;
                        } else if (errorCode != null) {
                            // Unknown codes yield null here, and handling then falls through to
                            // the generic error text parsing below.
                            ErrorState apiErrorState = Validation.errorStateForErrorCode(errorCode, null, "network", JsonUtil.getString(response, "error"));
                            if (apiErrorState != null) {
                                errors = new ArrayList<>();
                                errors.add(apiErrorState);

                                Date lastUpdateTimestamp = address.getTimestamp();
                                if ((lastUpdateTimestamp == null ? now : lastUpdateTimestamp).getTime() <= now.getTime()) {
                                    // This branch passes false as the fourth argument, where the
                                    // other error branches pass true.
                                    address.updateAndValidateShipDestination("network", errors, now, false, action.getCallingContext());
                                }

                                action.succeed();
                                return;
                            }
                        }

                        // Generic path, reached when no earlier branch returned.
                        errors = new ArrayList<ErrorState>();

                        String error = StringUtil.stripHtml(JsonUtil.getString(response, "error"));
                        if (error != null) {
                            // replaceAll treats the configured prefix as a regular expression, so
                            // characters special in a regex take part in matching.
                            error = error.replaceAll(Config.getInstance().getAtgIncorrectShippingAddressPrefix(), "");

                            // An exact match with a configured "bag not ready" excerpt is treated
                            // as success, and the address is left untouched.
                            for (String valid : Config.getInstance().getAtgBagNotReadyForCheckoutExcerpts()) {
                                if (error.equals(valid)) {
                                    action.succeed();
                                    return;
                                }
                            }

                            // A comma-separated message gives one ErrorState per piece. Example:
                            // "City is required,Zip invalid" gives two states, each with a field
                            // name looked up from its text.
                            for (String message : error.split(",")) {
                                errors.add(new ErrorState("network", "", message, Validation.getFieldNameForMessage(message), null));
                            }
                        }
                        // When there is no error text, one generic invalid-address state is
                        // stored, with the raw response attached.
                        if (errors.size() == 0) {
                            errors.add(new ErrorState("network", "", Controller.getInstance().getString(R.string.error_INVALID_ADDRESS), null, request.getResponseString()));
                        }
                        // The errors are stored on the address, and the action still succeeds, so
                        // screens read validation state from the address, not the action.
                        Date lastUpdateTimestamp = (address.getTimestamp() != null) ? address.getTimestamp() : now;
                        if (lastUpdateTimestamp == null || lastUpdateTimestamp.getTime() <= now.getTime()) {
                            address.updateAndValidateShipDestination("network", errors, now, true, action.getCallingContext());
                        }
                        action.succeed();
                        return;
                    }
                    // Reached only for a "success" result; control continues to apply the order.
                    break;
                }
                case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                    // Logged under "execute" so these failures can be told apart from the
                    // Bopis-only path.
                    AnalyticsService.getInstance6().logAddShippingInfoError("execute", action, request);
                    // fall through
                }
                default: {
                    auth.handleUnexpectedResponse(action, request);
                    return;
                }
            }
        }
        // Covers the cases with no POST (address missing or already synced) and a successful POST
        // whose reply had no matching order.
        if (orderResponse == null) {
            orderResponse = ATGGetCurrentOrderAPI.fetchCurrentOrder(action);
        }
        if (orderResponse == null) {
            return;
        }

        // applyOrderJson returns a pair: index 0 tells whether applying worked, index 1 whether
        // the order status changed.
        boolean[] successAndStatusChange = ATGGetCurrentOrderAPI.applyOrderJson(order, orderResponse, action);
        
        if (!successAndStatusChange[0]) {
            return;
        }

        // May be set to true later when copying the server address changes local fields.
        boolean orderStatusUpdated = successAndStatusChange[1];

        // A missing shippingGroups array means the server has no shipping address for the order
        // after this sync.
        JSONArray shippingGroups = JsonUtil.getJSONArray(orderResponse, "shippingGroups");
        if (shippingGroups == null) {

            // The Google Pay flow accepts an order without shipping groups and succeeds.
            if (order.getPaymentFlow() == OrderPaymentFlow.ANDROID_PAY) {
                Logger.w("ATGCheckoutShippingAddressSyncAPI", "Shipping Group is still null after resyncing order shipping address, we are ignoring this on purpose " +
                        "for Google Pay");
                action.succeed();
                return;
            }

            // On the second pass (or a direct synchronous call) the missing group is a hard
            // failure, which ends the single retry.
            if (synchronous) {
                action.failWithError(new AppError(action.getSessionKey(), "missing_shipping_group", "Shipping Group is still null after resyncing order shipping address", true));
                return;
            }

            // Mark the address as unsynced and retry once.
            if (address != null && !address.hasErrors()) {
                // Resetting the synced flags on the address and the selected shipping method makes
                // the recursive pass post again; an address with errors skips the retry and
                // succeeds.
                address.setSynced(false);
                order.getSelectedShippingMethod().setSynced(false);
                syncShippingAddress(action, true);
                return;
            }

            action.succeed();
            return;
        }

        // Only the first shipping group is read.
        JSONObject firstShippingGroup = JsonUtil.getJSONObjectAt(shippingGroups, 0);
        JSONObject shippingAddressJson = null;

        if (firstShippingGroup != null) {
            shippingAddressJson = JsonUtil.getJSONObject(firstShippingGroup, "shippingAddress");
            // A shippingAddress object with at most one key is treated as absent. Example:
            // {"id":"a1"} has length 1 and becomes null.
            shippingAddressJson = (shippingAddressJson != null && shippingAddressJson.length() > 1) ? shippingAddressJson : null;
        }
        if (shippingAddressJson != null && address == null) {
            // When the server holds an address but no local one exists, one is created for this
            // order uid so the server fields can be copied in.
            address = addresses.withOrderUid(order.getUid());
        }
        if (address != null) {
            Date lastUpdateTimestamp = (address.getTimestamp() != null) ? address.getTimestamp() : now;
            // Same guard as the error branches: server data is not copied over a local edit made
            // after this pass began.
            if (lastUpdateTimestamp == null || lastUpdateTimestamp.getTime() <= now.getTime()) {
                String profileAddressUid = address.getProfileAddressUid();
                String serverAddressUid = JsonUtil.getString(shippingAddressJson, "id");

                // A profile address whose name starts with the server id replaces the locally
                // linked uid. The first match wins; with no match, the existing link is kept.
                if (serverAddressUid != null) {
                    // Find the profile address matching the server address id.
                    DataObjectFilter filter = new DataObjectFilter();
                    filter.nameStartsWith = serverAddressUid;
                    ProfileAddress profileAddress = (ProfileAddress) CollectionUtil.first(ProfileAddress.newProfileFromObject(order).findAll(filter));
                    if (profileAddress != null) {
                        profileAddressUid = profileAddress.getUid();
                    }
                }

                // Area code and phone come back as separate fields and are joined here into the
                // single phone value the address stores.
                String phone = ATGAPI.resolvePhoneNumber(JsonUtil.getString(shippingAddressJson, "areaCode"), JsonUtil.getString(shippingAddressJson, "phone"));

                // A true return means local fields changed, and that is treated like an order
                // status change so one notification covers both.
                if (address.updateAddressFields(profileAddressUid, JsonUtil.getString(shippingAddressJson, "firstName"), JsonUtil.getString(shippingAddressJson, "lastName"),
                                                JsonUtil.getString(shippingAddressJson, "address1"), JsonUtil.getString(shippingAddressJson, "address2"),
                                                JsonUtil.getString(shippingAddressJson, "city"), JsonUtil.getString(shippingAddressJson, "state"),
                                                JsonUtil.getString(shippingAddressJson, "country"), JsonUtil.getString(shippingAddressJson, "postalCode"),
                                                phone, JsonUtil.getString(shippingAddressJson, "email"), "network", new ArrayList<ErrorState>(),
                                                now, true, action.getCallingContext(), true)) {
                    orderStatusUpdated = true;
                }
            }
        }
        // Status is announced once, at the end, after both the order JSON and the address fields
        // have been applied.
        if (orderStatusUpdated) {
            DataObjectStatus.notifyStatus(order, action.getCallingContext());
        }
        action.succeed();
    }

    /**
     * A Bopis bag posts the pickup store's address with the customer's name and email and fails
     * the action on any server-side error. Other bags go to syncShippingAddress with synchronous
     * false.
     */
    public static void syncForBopis(@NonNull AuthAction action) {
        if (new Order(action.getDataObject()).getCurrentBag().getOrderType() == OrderType.Bopis) {
            Authority auth = action.getAuthority();
            ATGAuthority atgAuthority = (auth instanceof ATGAuthority) ? (ATGAuthority)auth : null;
            if (atgAuthority == null) {
                action.failWithError(new AppError(action.getSessionKey(), "error.app.atg", "wrong_authority"));
            } else {
                String query = atgAuthority.buildLocaleQuery(action, null, false, true);
                if (query == null) {
                    // When the query is null the method returns without concluding the action
                    // itself.
                    return;
                }
                // Passed to updateAndValidateShipDestination as the update time, so those calls
                // record one time for this pass.
                Date now = new Date();

                Order order = new Order(action.getDataObject()).getCurrentBag();

                String path = "order/addshippinginfo?" + query;

                URL url = atgAuthority.buildApiUrl(path);
                if (url == null) {
                    action.failWithError(new AppError(action.getSessionKey(), "error.app.atg", "invalid_url", path, true));
                } else {
                    ProfileInfo address = new ProfileInfo(action.getDataObject()).singleton();

                    // In BBR a guest without an email is logged and succeeds with no request sent,
                    // so checkout does not stop here.
                    if (Config.isBBR() && TextUtils.isEmpty(address.getEmail())) {
                        Logger.e("ATGCheckoutShippingAddressSyncAPI", "Attempted to sync PIS shipping address without guest details");
                        action.succeed();
                        return;
                    }

                    HttpRequest request = new HttpRequest(url);
                    // The remaining request headers come from applyHeaders after all post
                    // parameters are set.
                    request.setHeader("Accept", "application/json");
                    Store store = order.findPickupStore();
                    // The address fields are posted only when a pickup store is found. Name and
                    // email are always sent, taken from the order and the profile.
                    if (store != null) {
                        String[] phoneAreaCodeTuple = ATGAPI.splitPhoneNumber(store.getAddressLine3());

                        request.setPostParam(store.getState(), "state");
                        request.setPostParam(store.getCountryCode(), "country");
                        request.setPostParam(phoneAreaCodeTuple[0], "phoneNumber");
                        request.setPostParam(phoneAreaCodeTuple[1], "areaCode");
                        request.setPostParam(store.getAddressLine1(), "address1");
                        request.setPostParam(store.getAddressLine2(), "address2");
                        request.setPostParam(store.getCity(), "city");
                        request.setPostParam(store.getPostalCode(), "postalCode");
                    }
                    request.setPostParam(order.getShippingFirstName(), "firstName");
                    request.setPostParam(order.getShippingLastName(), "lastName");
                    request.setPostParam(address.getEmailAddress(), "email");
                    request.setPostParam(String.valueOf(false), "suggestionSelected");
                    request.setPostParam(OrderType.Bopis.getLegacyValue(), "deliveryType");

                    // The store number and store name are each optional and posted only when
                    // present.
                    String pickupStoreNumber = order.resolvePickupStoreNumber();
                    if (pickupStoreNumber != null) {
                        request.setPostParam(pickupStoreNumber, "pickupStoreNumber");
                    }
                    Store pickupStore = order.findPickupStore();
                    String storeName = (pickupStore != null) ? pickupStore.getStoreName() : null;
                    if (storeName != null) {
                        request.setPostParam(storeName, "pickupStoreName");
                    }
                    atgAuthority.applyHeaders(request, action, true);
                    request.send();

                    switch (request.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK: {
                            JSONObject response = ATGAPI.parseJsonObject(request, action);
                            if (response == null) {
                                return;
                            }

                            // On success the local shipping address is revalidated with an empty
                            // error list before the order is applied, which clears errors stored
                            // earlier.
                            if (Objects.equals(JsonUtil.getString(response, "result"), "success")) {
                                OrderShippingAddress orderShippingAddress = order.getShippingAddress();
                                if(orderShippingAddress != null) {
                                    orderShippingAddress.updateAndValidateShipDestination("network", new ArrayList<ErrorState>(), now, true, action.getCallingContext());
                                }
                                JSONObject orderResponse = ATGGetCurrentOrderAPI.extractMatchingOrder(response, order);
                                if (orderResponse == null) {
                                    orderResponse = ATGGetCurrentOrderAPI.fetchCurrentOrder(action);
                                    // fetchCurrentOrder may conclude the action on failure; this
                                    // check stops a second conclusion below.
                                    if (action.isConcluded()) {
                                        return;
                                    }
                                }

                                if (orderResponse == null) {
                                    // Reached only when fetching returned null without concluding
                                    // the action.
                                    action.failWithError(new AppError(action.getSessionKey(), "error.app.atg", "missing_order_in_response", "Could not retrieve order (logically this should never happen)", true));
                                    return;
                                }

                                if (Config.isBBR() && orderShippingAddress != null) {
                                    // Only BBR marks the address synced here; in other configs its
                                    // synced flag is left as it was.
                                    orderShippingAddress.setSynced(true);
                                }

                                boolean[] successAndStatusChange = ATGGetCurrentOrderAPI.applyOrderJson(order, orderResponse, action);
                                // When applying fails, the action is not succeeded here.
                                if (successAndStatusChange[0]) {
                                    if (successAndStatusChange[1]) {
                                        DataObjectStatus.notifyStatus(order, action.getCallingContext());
                                    }
                                    action.succeed();
                                }
                            } else {
                                // Unlike syncShippingAddress, error replies here fail the action.
                                // A known code uses its mapped message; an unknown one falls back
                                // to the session key.
                                String errorCode = JsonUtil.getString(response, "errorCode");
                                String message = StringUtil.stripHtml(JsonUtil.getString(response, "error"));
                                if (errorCode != null) {
                                    ErrorState error = Validation.errorStateForErrorCode(errorCode, null, "network", StringUtil.stripHtml(JsonUtil.getString(response, "error")));
                                    if (error != null) {
                                        action.failWithError(new AppError(error.getMessage()));
                                    } else {
                                        action.failWithError(new AppError(action.getSessionKey()));
                                    }
                                    return;
                                }
                                // Same comma splitting as the generic path of syncShippingAddress:
                                // one ErrorState per piece, each with a field name looked up from
                                // its text.
                                ArrayList<ErrorState> cannedErrorStates = new ArrayList<>();
                                if (!TextUtils.isEmpty(message)) {
                                    for (String part : message.split(",")) {
                                        cannedErrorStates.add(new ErrorState("network", "", part, Validation.getFieldNameForMessage(part), null));
                                    }
                                }

                                // Nothing specific was recovered, so fall back to a generic error state.
                                if (cannedErrorStates.size() == 0) {
                                    // With no usable text the generic message becomes the action's
                                    // error, and the local address is not updated.
                                    ErrorState fakeErrorState = new ErrorState("network", "", Controller.getInstance().getString(R.string.error_INCORRECT_SHIPPING_ADDRESS), null, request.getResponseString());
                                    cannedErrorStates.add(fakeErrorState);
                                    action.failWithError(new AppError(fakeErrorState.getMessage()));
                                } else {
                                    // The first piece's message becomes the action's error, and
                                    // all pieces are stored on the address for field-level
                                    // display.
                                    ErrorState topError = CollectionUtil.first(cannedErrorStates);
                                    String message2 = (topError != null) ? topError.getMessage() : null;

                                    OrderShippingAddress orderShippingAddress = order.getShippingAddress();
                                    if (orderShippingAddress != null) {
                                        orderShippingAddress.updateAndValidateShipDestination("network", cannedErrorStates, now, true, action.getCallingContext());
                                    }
                                    action.failWithError(new AppError((message2 != null) ? message2 : action.getSessionKey()));
                                }
                            }
                            break;
                        }
                        case HttpURLConnection.HTTP_INTERNAL_ERROR: {
                            // Logged under a separate label from the "execute" path, then handled
                            // like any other unexpected code.
                            AnalyticsService.getInstance6().logAddShippingInfoError("executeForBopisOnlyAction", action, request);
                            // fall through
                        }
                        default: {
                            atgAuthority.handleUnexpectedResponse(action, request);
                            break;
                        }
                    }
                }
            }
        } else {
            // synchronous false lets the non-Bopis path make its one retry when the shipping group
            // is missing.
            syncShippingAddress(action, false);
        }
    }
}
