/*
 * Pushes local profile address changes to the ATG server, then pulls the server's stored list and
 * reconciles local records against it. Phase one walks each taxable, non-gift-card address and
 * sends a delete, add or change request, mapping 200 and 406 replies onto the local record. Phase
 * two fetches all stored addresses, updates or creates matching local records, and deletes local
 * taxable addresses the server no longer reports. The unsynced_addrs map is shared by both phases,
 * and each early return ends the whole sync, skipping any remaining addresses and the fetch.
 */
package com.veldevan.shop.network.atgapi.api;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.kernel.StringUtil;
import com.veldevan.shop.Controller;
import com.veldevan.shop.R;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.DataObject;
import com.veldevan.shop.model.DataObjectFilter;
import com.veldevan.shop.model.DataObjectStatus;
import com.veldevan.shop.model.ErrorState;
import com.veldevan.shop.model.ProfileAddress;
import com.veldevan.shop.model.Validation;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.service.AnalyticsService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGProfileAddressSyncAPI {
    public static void syncAddresses(@NonNull AuthAction action) {
        // Only an ATGAuthority can build the locale query, URLs and headers used below, so any
        // other authority fails at once.
        if (!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        ATGAuthority authority = (ATGAuthority) action.getAuthority();
        DataObject ds = ProfileAddress.newProfileFromObject(action.getDataObject());
        Date now = new Date();
        DataObjectFilter filter = new DataObjectFilter();
        filter.isTaxable = true;
        // Starts as every taxable address, gift cards included. Entries are removed by getUid()
        // when an address is skipped for errors, rejected with a 406, or matched in the fetch;
        // whatever is left at the end is deleted locally.
        HashMap<String, ProfileAddress> unsynced_addrs = ds.queryMap(filter);
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        // A null locale query ends the sync with no request sent and no failure or success
        // reported here.
        if (localeQuery == null) {
            return;
        }
        filter = new DataObjectFilter();
        filter.isTaxable = true;
        filter.isGiftCard = false;
        // Unlike the map above, this filter also excludes gift cards, so a taxable gift-card
        // address is never pushed but can still be deleted locally if the fetch does not return
        // it.
        for (ProfileAddress addr : ds.<ProfileAddress>queryList(filter, null)) {
            boolean isDelete = addr.isRemoved();
            // A UI-namespace error only blocks adds and changes, but a DAV issue blocks deletes
            // too. A skipped address is dropped from unsynced_addrs, so it survives the local
            // cleanup at the end.
            if ((addr.hasErrorInNamespace("ui", null) && !isDelete) || addr.hasDavIssue()) {
                // Skip addresses with errors
                unsynced_addrs.remove(addr.getUid());
            } else {
                // Attempt sync of address
                String addr_id = addr.getServerUid();
                // A removed address that never got a server id sends no request. It stays in
                // unsynced_addrs, and since the server cannot return it, the cleanup loop deletes
                // it locally if its timestamp passes.
                if (isDelete && addr_id == null) {
                    // Doesn't exist on server, don't bother trying to delete it
                } else {
                    // Determine which request to use
                    String path;
                    // Request choice: removed means delete, no server id means add, otherwise
                    // change.
                    if (isDelete) {
                        path = "profile/deleteaddress";
                    } else if (addr_id == null) {
                        path = "profile/addaddress";
                    } else {
                        path = "profile/changeaddress";
                    }
                    // For example, a new address gives "profile/addaddress?" followed by the
                    // locale query.
                    String requestPath = TextUtils2.concatThreeStrings(path, "?", localeQuery);
                    URL requestUrl = authority.buildApiUrl(requestPath);
                    if (requestUrl == null) {
                        action.failWithError(new AppError(
                                action.getSessionKey(), "invalid_url", requestPath, true
                        ));
                        return;
                    }
                    HttpRequest request = new HttpRequest(requestUrl);
                    authority.applyHeaders(request, action, true);
                    // Both change and delete need the server id; an add has none yet.
                    if (addr_id != null) {
                        request.setPostParam(addr_id, "id");
                    }
                    if (!isDelete) {
                        Config config = Config.getInstance();
                        // A null stored choice counts as false. If a DAV check was never
                        // requested, the config flag replaces the stored choice. Example: stored
                        // true with no check requested and the flag off sends "false".
                        Boolean usingDavSuggestion = addr.getUsingDavSuggestion();
                        boolean useDavSuggestion = false;
                        if (usingDavSuggestion != null) {
                            useDavSuggestion = usingDavSuggestion;
                        }
                        boolean hasRequestedDavCheck = addr.getHasRequestedDavCheck();
                        if (!hasRequestedDavCheck) {
                            useDavSuggestion = config.isProfileDavCheckEnabled();
                        }
                        String[] phoneNumberParts = ATGAPI.splitPhoneNumber(addr.getAddressLine3());
                        request.setPostParam(addr.getState(), "state");
                        request.setPostParam(addr.getCountryCode(), "country");
                        request.setPostParam(String.valueOf(addr.isPrimaryAddress()), "primary");
                        request.setPostParam(addr.getFirstName(), "firstName");
                        request.setPostParam(addr.getLastName(), "lastName");
                        request.setPostParam(addr.getAddressLine1(), "address1");
                        request.setPostParam(addr.getAddressLine2(), "address2");
                        request.setPostParam(addr.getCity(), "city");
                        request.setPostParam(addr.getPostalCode(), "postalCode");
                        request.setPostParam(addr.getNickName(), "nickName");
                        request.setPostParam(phoneNumberParts[1], "areaCode");
                        request.setPostParam(addr.getAddressLine3(), "phone");
                        request.setPostParam(String.valueOf(useDavSuggestion), "suggestionSelected");
                        request.setPostParam(String.valueOf(hasRequestedDavCheck), "addrDavChecked");
                    }
                    request.send();
                    switch (request.getResponseCode()) {
                        case HttpURLConnection.HTTP_OK:
                            if (isDelete) {
                                // A delete reply is parsed only to log any message it carries; the
                                // local record is not changed here.
                                JSONObject response = ATGAPI.parseJsonObject(request, action);
                                if (response == null) {
                                    return;
                                }
                                String message = ATGAPI.extractMessage(response, null);
                                if (message != null) {
                                    Logger.e("ATGProfileAddressSyncAPI", message);
                                }
                            } else {
                                JSONObject response = ATGAPI.parseJsonObject(request, action);
                                if (response == null) {
                                    return;
                                }
                                String id = JsonUtil.getString(response, "id");
                                JSONArray davResponse = JsonUtil.getJSONArray(response, "davResponse");
                                // The DAV branch below runs only when the array, its first object
                                // and that object's address1 are all present.
                                JSONObject davAddress = JsonUtil.getJSONObjectAt(davResponse, 0);
                                String davAddress1 = JsonUtil.getString(davAddress, "address1");
                                // The server proposed a corrected address, so the suggested fields
                                // are stored with a pending error and the returned id is not
                                // saved. The sync then succeeds and returns, so later addresses
                                // and the fetch are not processed in this call.
                                if (davResponse != null && davAddress != null && davAddress1 != null) {
                                    ArrayList<ErrorState> errors = new ArrayList<>();
                                    errors.add(new ErrorState("network", "dav_suggestion_pending",
                                            Controller.getInstance().getString(R.string.Api_profileDavPendingMessage),
                                            null, request.getResponseString()));
                                    Date timestamp = addr.getTimestamp();
                                    if (timestamp == null) {
                                        timestamp = now;
                                    }
                                    // A record whose timestamp is later than the moment captured
                                    // at the start of this sync is left alone; a null timestamp
                                    // counts as now and passes.
                                    if (timestamp.getTime() <= now.getTime()) {
                                        addr.updateDavFields(
                                                davAddress1,
                                                JsonUtil.getString(davAddress, "address2"),
                                                JsonUtil.getString(davAddress, "city"),
                                                JsonUtil.getString(davAddress, "state"),
                                                JsonUtil.getString(davAddress, "countryCode"),
                                                JsonUtil.getString(davAddress, "postalCode"),
                                                "network",
                                                Config.getInstance().isProfileDavCheckEnabled(),
                                                errors,
                                                now,
                                                false,
                                                action.getCallingContext()
                                        );
                                    }
                                    action.succeed();
                                    return;
                                }
                                // Without an id in the reply the local record is left unchanged
                                // and stays in unsynced_addrs until the fetch matches it.
                                if (id != null) {
                                    addr.updateFromSync(
                                            id,
                                            "network",
                                            new ArrayList<ErrorState>(),
                                            Config.getInstance().isProfileDavCheckEnabled(),
                                            addr.getTimestamp(),
                                            true,
                                            action.getCallingContext()
                                    );
                                }
                            }
                            break;
                        // A 406 carries a description that is matched, in order, against
                        // configured text lists to pick how the record is updated.
                        case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                            JSONObject response = ATGAPI.parseJsonObject(request, action);
                            if (response == null) {
                                return;
                            }

                            ArrayList<ErrorState> errors = new ArrayList<>();
                            // Both fields have HTML stripped before matching and analytics
                            // logging.
                            String errorCode = StringUtil.stripHtml(JsonUtil.getString(response, "errorCode"));
                            String description = StringUtil.stripHtml(JsonUtil.getString(response, "description"));
                            if (!TextUtils.isEmpty(description)) {
                                AnalyticsService.getInstance().logHttp406Error(path, errorCode, description);
                                // This case and the employee case each update the record, report
                                // success and return, ending the sync.
                                if (StringUtil.containsAny(description, Config.getInstance().getAtgDAVAddressNotFoundExcerpt())) {
                                    errors.add(new ErrorState("network", "dav_address_not_found",
                                            Controller.getInstance().getString(R.string.Api_addressDavAddressNotFoundMessage), null, request.getResponseString()));
                                    Date timestamp = addr.getTimestamp();
                                    if (timestamp == null) {
                                        timestamp = now;
                                    }
                                    if (timestamp.getTime() <= now.getTime()) {
                                        addr.updateFromServer(
                                                "network",
                                                errors,
                                                Config.getInstance().isProfileDavCheckEnabled(),
                                                now,
                                                false,
                                                action.getCallingContext()
                                        );
                                    }
                                    action.succeed();
                                    return;
                                } else if (StringUtil.containsAny(description, Config.getInstance().getAtgSsnAddressCannotBeModifiedErrorMessages())) {
                                    errors.add(new ErrorState("network", "employee_address_change",
                                            Controller.getInstance().getResources().getString(R.string.Api_addressEmployeeAddressChangeMessage), null, request.getResponseString()));
                                    addr.updateFromSync(
                                            addr.getServerUid(),
                                            "network",
                                            errors,
                                            false,
                                            addr.getTimestamp(),
                                            false,
                                            action.getCallingContext()
                                    );
                                    action.succeed();
                                    return;
                                } else if (StringUtil.containsAny(description, Config.getInstance().getAtgConflictingAddressNameErrorMessageExcerpts()) || (Config.getInstance().getAtgInvalidAddressNameMessages().contains(description) && Config.getInstance().isCheckoutAcceleratorEnabled())) {
                                    // Server rejected the nickname; generate a new one
                                    addr.renumberNickName(action.getCallingContext());
                                    action.succeed();
                                    return;
                                }
                            } else {
                                AnalyticsService.getInstance().logHttp406Error(path, errorCode, "MISSING DESCRIPTION");
                            }
                            // Build errors from the description messages
                            String code = String.valueOf(request.getResponseCode());
                            // Each comma-separated part becomes one error. A literal "null" in any
                            // case shows the unknown-error text, and exact invalid-name messages
                            // get the friendly name text. The field name is always looked up from
                            // the raw part, not the replaced text.
                            for (String errorMessage : description.split(",")) {
                                String text;
                                if ("null".equals(errorMessage.toLowerCase())) {
                                    text = Controller.getInstance().getString(R.string.Api_unknownErrorMessage);
                                } else {
                                    text = errorMessage;
                                }
                                if (Config.getInstance().getAtgInvalidAddressNameMessages().contains(text)) {
                                    text = Controller.getInstance().getString(R.string.Api_addressInvalidAddressNameMessage);
                                }
                                errors.add(new ErrorState("network", code, text, Validation.getFieldNameForMessage(errorMessage), request.getResponseString()));

                            }
                            // With no errors collected, the raw errorCode is tried as a DAV code:
                            // a known code records a DAV not-found error tied to the matching
                            // field, an unknown one records a generic error. A generic error is
                            // then appended, so the final update below carries at least one error.
                            if (errors.isEmpty()) {
                                String rawErrorCode = JsonUtil.getString(response, "errorCode");
                                ATGAPI.DavErrorCode errorCodeEnum = null;
                                if (rawErrorCode != null) {
                                    errorCodeEnum = ATGAPI.DavErrorCode.fromRawValue(rawErrorCode);
                                }
                                if (errorCodeEnum != null) {
                                    if (TextUtils.isEmpty(description)) {
                                        description = Controller.getInstance().getString(R.string.address_error_dav);
                                    }
                                    String text = StringUtil.stripHtml(description);

                                    // A literal "null" description shows the unknown-error text
                                    // instead.
                                    if (Objects.equals(description.toLowerCase(), "null")) {
                                        text = Controller.getInstance().getString(R.string.Api_unknownErrorMessage);
                                    }

                                    ErrorState dieError = new ErrorState(
                                            "network", "dav_address_not_found", text,
                                            Validation.getFieldNameForDavError(errorCodeEnum),
                                            request.getResponseString()
                                    );
                                    addr.updateFromSync(addr.getServerUid(), "network",
                                            Arrays.asList(dieError), Config.getInstance().isProfileDavCheckEnabled(),
                                            new Date(), false, action.getCallingContext());
                                } else {
                                    ErrorState genericError = new ErrorState(
                                            "network", code,
                                            Controller.getInstance().getString(R.string.Api_addressUnknownErrorMessage),
                                            null,
                                            request.getResponseString()
                                    );
                                    addr.updateFromSync(addr.getServerUid(), "network",
                                            Arrays.asList(genericError), false,
                                            new Date(), false, action.getCallingContext());
                                }
                                errors.add(new ErrorState("network", code,
                                        Controller.getInstance().getString(R.string.Api_addressUnknownErrorMessage),
                                        null, request.getResponseString()));
                            }
                            // Both the description branch and the fallback branch end here,
                            // storing the collected errors with DAV checking off.
                            addr.updateFromSync(
                                    addr.getServerUid(),
                                    "network",
                                    errors,
                                    false,
                                    new Date(),
                                    false,
                                    action.getCallingContext()
                            );
                            // The rejected address is kept locally so its errors can be shown,
                            // rather than being deleted by the cleanup loop.
                            unsynced_addrs.remove(addr.getUid());
                            break;
                        default:
                            // Any other status hands the reply to the authority and ends the sync.
                            authority.handleUnexpectedResponse(action, request);
                            return;
                    }
                }
            }
        }
        // Fetch server addresses
        String requestPath = TextUtils2.concatThreeStrings("profile/storedaddresses?", localeQuery, "&sort=recent");
        // For example, "profile/storedaddresses?" plus the locale query plus "&sort=recent".
        URL requestUrl = authority.buildApiUrl(requestPath);
        if (requestUrl == null) {
            action.failWithError(new AppError(
                    action.getSessionKey(), "invalid_url", requestPath, true
            ));
            return;
        }

        HttpRequest addrFetchRequest = new HttpRequest(requestUrl);
        authority.applyHeaders(addrFetchRequest, action, true);
        addrFetchRequest.send();
        switch (addrFetchRequest.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                JSONArray addresses = ATGAPI.parseJsonArray(addrFetchRequest, action);
                if (addresses == null) {
                    return;
                }
                for (int i = 0; i < addresses.length(); ++i) {
                    JSONObject otherAddress = JsonUtil.getJSONObjectAt(addresses, i);
                    String addr_id = JsonUtil.getString(otherAddress, "id");
                    // One entry without an id fails the whole sync before the cleanup loop runs.
                    if (addr_id == null) {
                        action.failWithError(new AppError(
                                action.getSessionKey(), "missing_address_id_in_response", addrFetchRequest
                        ));
                        return;
                    }
                    // A server id with no local match gets a fresh local record cloned with a new
                    // uid.
                    ProfileAddress addr = ProfileAddress.newProfileFromObject(action.getDataObject()).findByServerUid(addr_id);
                    if (addr == null) {
                        addr = ProfileAddress.newProfileFromObject(action.getDataObject()).cloneWithNewUid();
                    }

                    Date timestamp = addr.getTimestamp();
                    if (timestamp == null) {
                        timestamp = now;
                    }
                    String serverUid = JsonUtil.getString(otherAddress, "id");
                    if (timestamp.getTime() <= now.getTime() && serverUid != null) {
                        // An address with a DAV issue keeps its local fields, but it still counts
                        // as seen and is removed from unsynced_addrs below.
                        if (!addr.hasDavIssue()) {
                            addr.updateAddressFields(
                                    serverUid,
                                    JsonUtil.getBooleanOrFalse(otherAddress, "primary"),
                                    JsonUtil.getString(otherAddress, "nickName"),
                                    JsonUtil.getString(otherAddress, "firstName"),
                                    JsonUtil.getString(otherAddress, "lastName"),
                                    JsonUtil.getString(otherAddress, "address1"),
                                    JsonUtil.getString(otherAddress, "address2"),
                                    JsonUtil.getString(otherAddress, "city"),
                                    JsonUtil.getString(otherAddress, "state"),
                                    JsonUtil.getString(otherAddress, "country"),
                                    JsonUtil.getString(otherAddress, "postalCode"),
                                    JsonUtil.getString(otherAddress, "phone"),
                                    "network",
                                    new ArrayList<ErrorState>(),
                                    timestamp,
                                    true,
                                    action.getCallingContext()
                            );
                        }
                    }
                    // Marks this address as present on the server so the loop below does not
                    // delete it.
                    unsynced_addrs.remove(addr.getUid());
                }
                // Delete unsynced addresses not found on server
                for (String addr_uid : unsynced_addrs.keySet()) {
                    ProfileAddress addr = unsynced_addrs.get(addr_uid);
                    Date timestamp = addr.getTimestamp();
                    if (timestamp == null) {
                        timestamp = now;
                    }
                    // The same timestamp guard protects records changed after the sync began.
                    if (timestamp.getTime() <= now.getTime()) {
                        addr.delete();
                        // After delete(), status listeners are notified only if the record is
                        // still not marked removed.
                        if (!addr.isRemoved()) {
                            DataObjectStatus.notifyStatus(addr, action.getCallingContext());
                        }
                    }
                }
                break;
            default:
                authority.handleUnexpectedResponse(action, addrFetchRequest);
                return;
        }
        // Success is reported only after both the push and the fetch phases complete.
        action.succeed();
    }
}
