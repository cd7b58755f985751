/*
 * Keeps the profile's basic info and its product email subscription in step with the ATG server.
 * When the profile has a server id and either the info or the product subscription is unsynced,
 * local fields are posted to profile/update. Otherwise the full profile is fetched. Either way,
 * the returned profile is merged into ProfileInfo, keeping local values for absent fields, and the
 * product subscription is updated from receiveEmailUpdates.
 */
package com.veldevan.shop.network.atgapi.api;

import androidx.annotation.NonNull;

import app.gateway.TextUtils2;

import com.veldevan.kernel.AppError;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.shop.model.CommunicationType;
import com.veldevan.shop.model.Gender;
import com.veldevan.shop.model.ProfileEmailSubscription;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.model.Region;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.atgapi.ATGAuthority;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class ATGProfileInfoSyncAPI {
    public static void syncProfileInfo(@NonNull AuthAction action) {
        // Both the unsynced check and the final update use only the Product subscription.
        final CommunicationType type = CommunicationType.Product;
        if (!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(), "wrong_authority"));
            return;
        }
        ATGAuthority authority = (ATGAuthority) action.getAuthority();
        String localeQuery = authority.buildLocaleQuery(action, null, false, true);
        Date now = new Date();
        if (localeQuery == null) {
            return;
        }
        ProfileInfo info = new ProfileInfo(action.getDataObject()).singleton();
        ProfileEmailSubscription subscription = new ProfileEmailSubscription(action.getDataObject()).findSubscription(type);
        // A missing subscription counts as synced.
        boolean subscriptionIsUnsynced = subscription != null && !subscription.getSynced();
        // Determine whether local changes need to be pushed to the server
        boolean isUpdate = (info.getServerUid() != null) && (!info.isSynced() || subscriptionIsUnsynced);
        // For example, a synced profile with a server id uses "profile/profileinfo/all?" plus the
        // locale query.
        String requestPath = TextUtils2.concatThreeStrings(isUpdate ? "profile/update" : "profile/profileinfo/all", "?", localeQuery);
        URL requestUrl = authority.buildApiUrl(requestPath);
        if (requestUrl == null) {
            action.failWithError(new AppError(
                    action.getSessionKey(), "invalid_url", requestPath, true
            ));
            return;
        }
        HttpRequest request = new HttpRequest(requestUrl);
        authority.applyHeaders(request, action, true);
        if (isUpdate) {
            // Don't bother trying a server request if we know this will cause an error
            if (info.hasErrorInNamespace("ui", null)) {
                action.fail();
                return;
            }
            // Params
            StringBuilder sb = new StringBuilder();
            // Empty entries are skipped and the rest are comma-joined, so ["run", "", "yoga"]
            // gives "run,yoga".
            for (String activity : info.getActivities()) {
                if (activity.length() > 0) {
                    if (sb.length() > 0) {
                        sb.append(",");
                    }
                    sb.append(activity);
                }
            }
            String activity = sb.toString();
            Gender gender = info.getGender();
            String genderString;
            // A null gender is sent as an empty string, after lowercasing.
            if (gender != null) {
                genderString = gender.toString();
            } else {
                genderString = "";
            }
            // The credentials' user profile region wins. Otherwise the selected region's country
            // code is used, and the value can still be null when neither exists.
            String region = JsonUtil.getString(action.getCredentials().getUserProfile(), "region");
            if (region == null) {
                Region regionRP = new Region(info).getSelectedRegion();
                if (regionRP != null) {
                    region = regionRP.getCountryCode();
                }
            }
            // Prepare request
            request.setPostParam(activity, "activities");
            request.setPostParam(info.getEmail(), "email");
            request.setPostParam(info.getFirstName(), "firstName");
            request.setPostParam(genderString.toLowerCase(), "gender");
            request.setPostParam(info.getLastName(), "lastName");
            // The flag comes from ProfileInfo itself, not from the subscription object checked
            // above.
            request.setPostParam(info.isProductEmailSubscribed() ? "true" : "false", "receiveEmailUpdates");
            request.setPostParam(region, "region");
        }
        request.send();
        // Any non-200 status is reported through the authority and nothing local changes.
        if (request.getResponseCode() != HttpURLConnection.HTTP_OK) {
            authority.failWithResponse(action, request, null, false);
        } else {
            JSONObject responseObj = ATGAPI.parseJsonObject(request, action);
            if (responseObj == null) {
                return;
            }
            // The update reply wraps the profile in a "profile" object, while the fetch reply is
            // the profile itself.
            if (isUpdate) {
                // Get profile from update response
                responseObj = JsonUtil.getJSONObject(responseObj, "profile");
            }
            if (responseObj == null) {
                action.failWithError(new AppError(
                        action.getSessionKey(), "missing_profile_in_response", request
                ));
                return;
            }
            // If the local record's timestamp is later than the moment this sync began, the merge
            // is skipped but success is still reported.
            Date timestamp = info.getTimestamp() != null ? info.getTimestamp() : now;
            if (timestamp.getTime() <= now.getTime()) {
                // Update local copy
                String serverId = JsonUtil.getString(responseObj, "id");
                String email = JsonUtil.getString(responseObj, "email");
                Boolean enableVeldevanDiscount = JsonUtil.getBoolean(responseObj, "enableVeldevanDiscount");
                String firstName = JsonUtil.getString(responseObj, "firstName");
                Gender gender = Gender.parse(JsonUtil.getString(responseObj, "gender"));
                Boolean guestUser = JsonUtil.getBooleanOrDefault(responseObj, "guestUser", null);
                String lastName = JsonUtil.getString(responseObj, "lastName");
                Boolean receiveEmailUpdates = JsonUtil.getBooleanOrDefault(responseObj, "receiveEmailUpdates", null);
                // This flag is true only for that exact userType, and it is not taken from local
                // state, so an absent userType sets it false.
                boolean sweatCollectiveEmployee = "Sweat_Collective".equals(JsonUtil.getString(responseObj, "userType"));
                String employeeType = JsonUtil.getString(responseObj, "employeeType");
                // An unrecognised or missing employeeType keeps the local one.
                ProfileInfo.EmployeeType employeeTypeEnum = ProfileInfo.EmployeeType.Companion.fromRawValue(employeeType);
                if (employeeTypeEnum == null) {
                    employeeTypeEnum = info.getEmployeeType();
                }
                // An absent array keeps local activities, but a present empty array clears them.
                JSONArray activity = JsonUtil.getJSONArray(responseObj, "activity");
                ArrayList<String> activityList = null;
                if (activity != null) {
                    activityList = new ArrayList<>();
                    for (int i = 0; i < activity.length(); ++i) {
                        activityList.add(JsonUtil.getStringAt(activity, i));
                    }
                }
                // Each server field that is null falls back to the local value. Registration,
                // retention, customer and loyalty fields are always kept from local state. The
                // record is stamped with now and marked synced.
                info.updateProfile(
                        serverId == null ? info.getServerUid() : serverId,
                        info.getRegistrationDate(),
                        info.getRetentionPeriod(),
                        info.getCustomerNumber(),
                        activityList == null ? info.getActivities() : activityList,
                        email == null ? info.getEmail() : email,
                        enableVeldevanDiscount == null ? info.isEnableVeldevanDiscount() : enableVeldevanDiscount,
                        firstName == null ? info.getFirstName() : firstName,
                        gender == null ? info.getGender() : gender,
                        guestUser == null ? info.isGuest() : guestUser,
                        lastName == null ? info.getLastName() : lastName,
                        sweatCollectiveEmployee,
                        employeeTypeEnum,
                        now,
                        true,
                        info.isVerified(),
                        info.getLoyaltyId(),
                        info.getLoyaltyPin(),
                        info.getLoyaltyCardNumber(),
                        info.getIdvsLoyaltyType(),
                        info.getLoyaltyMemberId(),
                        info.isWaitingForIdvs(),
                        info.getMembershipTier(),
                        action.getCallingContext()
                );
                // The Product subscription is created here if the lookup above found none.
                ProfileEmailSubscription subscriptionNew = new ProfileEmailSubscription(action.getDataObject()).getOrCreateSubscription(type);
                // Update the local email subscription only while it is not subscribed
                if (!subscriptionNew.getSubscribed()) {
                    // A missing receiveEmailUpdates leaves the subscribed flag as it is, but the
                    // subscription is still restamped and marked synced.
                    subscriptionNew.updateSubscription(receiveEmailUpdates == null
                                    ? subscriptionNew.getSubscribed() : receiveEmailUpdates,
                            now, true, action.getCallingContext());
                }
            }
            action.succeed();
        }
    }
}
