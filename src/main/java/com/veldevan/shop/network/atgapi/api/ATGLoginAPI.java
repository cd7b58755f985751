/*
 * Signs a user in to the ATG backend by one of two paths, chosen by the Okta login flag in Config.
 * With Okta, the user signs in through OktaService, and the returned access token is sent as a
 * bearer token to the v2 oauth2 login endpoint with an HMAC signature. Without it, email and
 * password are posted to profile/login. Both paths pass their request to handleResponse, which
 * sends it, branches on the status code and, on success, rebuilds the AuthCredentials and merges
 * the returned profile into ProfileInfo. The AuthAction is shared by every step and collects the
 * final succeed or failWithError.
 */
package com.veldevan.shop.network.atgapi.api;

import com.veldevan.shop.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.selviren.mobile.sdk.a.d.h.AppHelpers;
import com.veldevan.kernel.AppError;
import com.veldevan.kernel.CollectionUtil;
import com.veldevan.kernel.HttpRequest;
import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.Logger;
import com.veldevan.shop.Controller;
import com.veldevan.shop.model.CommunicationType;
import com.veldevan.shop.model.Config;
import com.veldevan.shop.model.Gender;
import com.veldevan.shop.model.ProfileEmailSubscription;
import com.veldevan.shop.model.ProfileInfo;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.network.AuthCredentials;
import com.veldevan.shop.network.atgapi.ATGAuthority;
import com.veldevan.shop.service.AnalyticsService;
import com.veldevan.shop.service.OktaService;
import com.veldevan.shop.util.HmacSigner;
import com.okta.oidc.Tokens;
import com.okta.oidc.clients.AuthClient;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class ATGLoginAPI
{
    /**
     *   Login user information from ATG
     */
    public static void login(@NonNull final AuthAction action, @NonNull final String emailAddress, @NonNull final String password)
    {
        // Locale queries, headers and URLs all come from ATGAuthority, so any other authority
        // fails the action before any network work.
        if (!(action.getAuthority() instanceof ATGAuthority)) {
            action.failWithError(new AppError(action.getSessionKey(),"wrong_authority"));
            return;
        }

        ATGAuthority atgAuthority = (ATGAuthority)action.getAuthority();

        // A false result stops the login here and leaves the action in whatever state
        // handleInteractiveAction set.
        if (!atgAuthority.handleInteractiveAction(action))
        {
            return;
        }

        URL url = null;
        AuthClient authClient = null;
        String apiPath = null;
        // Both paths pass this flag to buildLocaleQuery, so the login query is always built with
        // it set to true.
        boolean includeCC = true;

        if (Config.getInstance().isOktaLoginEnabled())
        {
            String secretKey = Config.getInstance().getAtgOktaHmacKey();
            String keyId = Config.getInstance().getAtgOktaHmacKeyId();

            // Both the HMAC key and its id are needed to sign the request later, so they are
            // checked before Okta sign-in is attempted.
            if (secretKey == null || keyId == null)
            {
                action.failWithError(new AppError(action.getSessionKey(),"error.app.okta", "missing_hmac_key"));
                return;
            }

            authClient = OktaService.getInstance().signIn(action, emailAddress, password);

            // OktaService.signIn reports failure by concluding the action, so an already concluded
            // action means sign-in failed and nothing more should run.
            if (action.isConcluded())
            {
                return;
            }

            Tokens tokens = OktaService.getInstance().getTokens(authClient);
            String accesstoken = tokens != null ? tokens.getAccessToken() : null;

            // A null tokens object and a missing access token both end in the same
            // missing_token_in_response error.
            if (accesstoken == null)
            {
                action.failWithError(new AppError(action.getSessionKey(),"error.app.okta", "missing_token_in_response"));
                return;
            }

            // A null query ends the login here without adding another error.
            apiPath = atgAuthority.buildLocaleQuery(action, null, false, includeCC);
            if (apiPath != null) {
                apiPath = TextUtils2.concatTwoStrings("profile/oauth2/login?_type=json&", apiPath);
                String baseUrl =  atgAuthority.getBaseUrl();
                // Every "/v" followed by digits in the base URL is rewritten to "/v2", so a base
                // path ending in "/v1" becomes one ending in "/v2".
                String baseUrlv2 = baseUrl.replaceAll("/v\\d+", "/v2");

                try {
                    // A MalformedURLException is only logged and leaves url null, and the null
                    // check below turns it into an invalid_url error.
                    url = new URL(baseUrlv2 + "/" + apiPath);
                } catch (MalformedURLException e) {
                    Logger.e(atgAuthority, TextUtils2.newBuilderWithString("Couldn't modify api path version: ").append(e.getLocalizedMessage())
                                               .toString(), e);
                }
                if (url == null) {
                    action.failWithError(new AppError(action.getSessionKey(),"error.app.okta", "invalid_url", apiPath, true));
                    return;
                }
            }
            else {
                return;
            }

            HttpRequest request = new HttpRequest(url);
            request.setMethod("POST");
            request.setAuthorization(HttpRequest.AuthenticationScheme.BEARER, accesstoken);
            request.setHeader("x-lll-hmac-key-id", keyId);

            // Generate HMAC signature and add to header.
            String extra = TextUtils2.concatTwoStrings("Authorization=Bearer ", accesstoken);
            // The extra string carries the bearer authorization value so that it is included in
            // what the signer signs alongside the request.
            HmacSigner.INSTANCE.signRequestWithExtra(action, request, secretKey, true, extra);

            // The authority's common headers are applied only after signing, immediately before
            // the request is handed off.
            atgAuthority.onStartup();
            atgAuthority.applyHeaders(request, action, true);
            handleResponse(request,action, atgAuthority, emailAddress, password, authClient);
        }
        else {
            // non-okta ATG call
            apiPath = atgAuthority.buildLocaleQuery(action, null, false, includeCC);
            if (apiPath != null) {
                apiPath = TextUtils2.concatTwoStrings("profile/login?", apiPath);
                url = atgAuthority.buildApiUrl(apiPath);

                if (url == null) {
                    action.failWithError(new AppError(action.getSessionKey(),"invalid_url", apiPath, true));
                    return;
                }
            }
            else {
                return;
            }

            Date sessionStart = new Date();
            boolean userIsAlreadyLoggedIn = action.isExpired();

            HttpRequest request = new HttpRequest(url);
            atgAuthority.applyHeaders(request, action, true);
            request.setPostParam(emailAddress, "login");
            request.setPostParam(password, "password");

            // A null AuthClient makes handleResponse clear the stored Okta JWT, token expiry and
            // refresh token.
            handleResponse(request,action, atgAuthority,  emailAddress, password, null);
        }
    }

    /**
     * Sends the prepared login request and turns the response into the action's outcome: 200 means
     * success or a handled login error, 401 and 429 mean blocked, and any other status goes to the
     * authority's generic failure handling.
     */
    private static void handleResponse(@NonNull HttpRequest request, @NonNull AuthAction action,
                                      @NonNull ATGAuthority authority, @NonNull final String emailAddress,
                                       @NonNull final String password, @Nullable  AuthClient authClient)
    {
        // Both values are taken before the request is sent: sessionStart becomes the new profile
        // timestamp, and action.isExpired() decides the logout and redirect handling below.
        Date sessionStart = new Date();
        boolean userIsAlreadyLoggedIn = action.isExpired();

        request.send();

        switch (request.getResponseCode())
        {
            case HttpURLConnection.HTTP_OK: {
                // If the body cannot be parsed, the method returns without touching the
                // credentials or the profile.
                JSONObject body = ATGAPI.parseJsonObject(request, action);
                if (body == null) {
                    return;
                }

                JSONObject loginBody = null;
                String result = JsonUtil.getString(body, "result");
                String errorMessage = null;
                String errorCode = null;
                // With a 200 status, a "result" other than "success" is still a failure unless it
                // means the user is already logged in; only the first error message and the first
                // error code are examined.
                if( !"success".equals(result) ) {
                    // Not a success, check if user is already logged in
                    List<String> errorMessages = JsonUtil.toStringList(JsonUtil.getJSONArray(body, "error"));
                    errorMessage = CollectionUtil.first(errorMessages);
                    List<String> errorCodes = JsonUtil.toStringList(JsonUtil.getJSONArray(body, "errorCode"));
                    errorCode = CollectionUtil.first(errorCodes);
                    // Already logged in is detected either by the code "alreadyLoggedIn" or by an
                    // error message that contains the submitted email address; in that case the
                    // profile already stored in the credentials is reused instead of a response
                    // field.
                    boolean alreadyLoggedIn = "alreadyLoggedIn".equals(errorCode) ||
                            (errorMessage != null && errorMessage.contains(emailAddress));
                    if( alreadyLoggedIn ) {
                            loginBody  = action.getCredentials().getUserProfile();
                    } else {
                        // For "login_denied" when userIsAlreadyLoggedIn is true, AppHelpers.logOut runs
                        // before the failure is reported.
                        if( "login_denied".equals(errorCode) && userIsAlreadyLoggedIn ) {
                            AppHelpers.logOut(action, authority);
                        }

                        // The user-facing text comes from the error_login_failed string resource,
                        // and the code is authentication_failed.
                        AppError error = new AppError(Controller.getInstance().getString(R.string.error_login_failed),
                                "authentication_failed", request);
                        action.failWithError(error);
                        return;
                    }
                }

                // In the normal success case the profile comes from the response's "profile"
                // object; a response without one fails with missing_profile_in_response.
                if( loginBody == null ) {
                    loginBody = JsonUtil.getJSONObject(body, "profile");
                }

                if (loginBody == null) {
                    AppError error = new AppError(action.getSessionKey(),"missing_profile_in_response", request);
                    action.failWithError(error);
                    return;
                }

                // Package up profile info into an ATG credential.
                AuthCredentials authCredentials = action.getCredentials();

                String touchId = authCredentials.getTouchIdUsername(); // we want to restore this after clearing
                // clearSession runs before the new values are set, so the touch id username saved
                // above is the only value carried over from the previous session.
                authCredentials.clearSession();
                authCredentials.setUserProfile(loginBody);
                authCredentials.setUserName(emailAddress);
                authCredentials.setPassword(password);
                authCredentials.setTouchIdUsername(touchId);

                // okta setup
                authCredentials.setAuthClient(authClient);
                Tokens tokens = OktaService.getInstance().getTokens(authClient);
                String accesstoken = tokens != null ? tokens.getAccessToken() : null;

                // Both an AuthClient and a token are required; otherwise all Okta token fields are
                // cleared so that tokens from an earlier Okta session are not kept.
                if (authClient != null && accesstoken != null)
                {
                    // Set OKTA JWT as access token.
                    authCredentials.setOktaJwt(tokens.getAccessToken());
                    authCredentials.setExpiryInSeconds(tokens.getExpiresIn());
                    authCredentials.setRefreshToken(tokens.getRefreshToken());
                }
                else
                {
                    authCredentials.setOktaJwt(null);
                    authCredentials.setAccessTokenExpiry(null);
                    authCredentials.setRefreshToken(null);
                }

                // The email address is stored as the access token and saved first; on the Okta
                // path it may be replaced by the Okta access token and saved again below.
                authCredentials.setAccessToken(emailAddress);
                authCredentials.saveToKeyStore();
                authCredentials.setLastLoginTime(new Date());

                // Copy the profile information into ProfileInfo unless the stored profile is newer.
                ProfileInfo profileInfo = new ProfileInfo(action.getDataObject()).singleton();
                Date profileTimestamp = profileInfo.getTimestamp();
                // A missing stored timestamp is treated as sessionStart, so a profile that was
                // never stored is always filled in.
                if( profileTimestamp == null ) {
                    profileTimestamp = sessionStart;
                }
                // The profile is updated only if the stored one is not newer than this login; for
                // example, a stored timestamp one second after sessionStart skips the update and
                // is reported to analytics instead.
                if( profileTimestamp == null || profileTimestamp.getTime() <=  sessionStart.getTime()  ) {
                    String serverId = JsonUtil.getString(loginBody, "id");
                    List<String> emailActivities = JsonUtil.toStringList(JsonUtil.getJSONArray(loginBody, "activity"));
                    String emailAddress2 = JsonUtil.getString(loginBody, "email");
                    Boolean enableVeldevanDiscount = JsonUtil.getBoolean(loginBody, "enableVeldevanDiscount");
                    String firstName = JsonUtil.getString(loginBody, "firstName");
                    Gender gender = Gender.parse(JsonUtil.getString(loginBody, "gender"));
                    Boolean guest = JsonUtil.getBooleanOrDefault(loginBody, "guestUser", null);
                    String lastName = JsonUtil.getString(loginBody, "lastName");
                    Boolean marketingEmailSubscription = JsonUtil.getBooleanOrDefault(loginBody, "receiveEmailUpdates", null);
                    // Each response field replaces the stored value only when present, and all
                    // other fields (registration, loyalty, employee type, tier) are kept from the
                    // stored profile; the email activity list is taken from the response without a
                    // fallback, and sessionStart becomes the new timestamp.
                    profileInfo.updateProfile(
                            serverId != null ? serverId : profileInfo.getServerUid(),
                            profileInfo.getRegistrationDate(),
                            profileInfo.getRetentionPeriod(),
                            profileInfo.getCustomerNumber(),
                            emailActivities,
                            emailAddress2 != null ? emailAddress2 : profileInfo.getEmail(),
                            enableVeldevanDiscount != null ? enableVeldevanDiscount : profileInfo.isEnableVeldevanDiscount(),
                            firstName != null ? firstName : profileInfo.getFirstName(),
                            gender != null ? gender : profileInfo.getGender(),
                            guest != null ? guest : profileInfo.isGuest(),
                            lastName != null ? lastName : profileInfo.getLastName(),
                            profileInfo.isSweatCollectiveDiscountEnabled(),
                            profileInfo.getEmployeeType(),
                            sessionStart,
                            true,
                            profileInfo.isVerified(),
                            profileInfo.getLoyaltyId(), profileInfo.getLoyaltyPin(),
                            profileInfo.getLoyaltyCardNumber(), profileInfo.getIdvsLoyaltyType(),
                            profileInfo.getLoyaltyMemberId(), false,
                            profileInfo.getMembershipTier(), action.getCallingContext());

                    ProfileEmailSubscription profileEmailSubscription = new ProfileEmailSubscription(action.getDataObject())
                            .getOrCreateSubscription(CommunicationType.Product);
                    if (!profileEmailSubscription.getSubscribed()) // Don't replace an existing subscription
                    {
                        // The marketing flag from the response is used when present; otherwise the
                        // current, unsubscribed value is written again with the new timestamp.
                        profileEmailSubscription.updateSubscription(
                                marketingEmailSubscription != null ? marketingEmailSubscription : profileEmailSubscription.getSubscribed(),
                                sessionStart,
                                true,
                                action.getCallingContext());
                    }
                } else {
                    AnalyticsService.getInstance().logProfileInfoMissing(profileInfo.getTimestamp(), sessionStart);
                }

                // Reset authentication, forcing a redirect if a different account logged in.
                if( !userIsAlreadyLoggedIn ) {
                    String previousUserName = authCredentials.getPreviousUserName();
                    boolean forceRedirect = previousUserName != null && !previousUserName.equals(emailAddress);
                    authority.resetAuthentication(action, true, forceRedirect);
                }

                // Login to Okta.
                if (authClient != null && authority.needsLogin(action))
                {
                    if (!authority.handleInteractiveAction(action))
                    {
                        // The action fails with session_refresh_failed only if the interactive
                        // step has not already marked it successful.
                        if (!action.isSuccessful())
                        {
                            action.failWithError(new AppError(action.getSessionKey(),"error.app.okta", "session_refresh_failed"));
                        }
                        return;
                    }

                    // The Okta access token replaces the email address that was stored as the
                    // access token earlier, and the credentials are saved again.
                    authCredentials.setAccessToken(accesstoken);
                    authCredentials.saveToKeyStore();
                }

                action.succeed();
            }
            break;

            case HttpURLConnection.HTTP_UNAUTHORIZED: { // 401
                // The diagnostic report is sent to analytics wrapped in an IllegalStateException,
                // which is never thrown; the user only sees the login-blocked message.
                StringBuilder errorReport = new StringBuilder();
                errorReport.append(request.getUrl());
                errorReport.append(" encountered HTTP 401, wasAlreadyLoggedIn = ").append(userIsAlreadyLoggedIn);

                JSONObject body = ATGAPI.parseJsonObject(request, action);

                List<String> errorMessages = JsonUtil.toStringList(JsonUtil.getJSONArray(body, "error"));
                String errorMessage = CollectionUtil.first(errorMessages);

                if (errorMessage != null) {
                    errorReport.append(", errorMessage = ").append(errorMessage);
                }

                List<String> errorCodes = JsonUtil.toStringList(JsonUtil.getJSONArray(body, "errorCode"));
                String errorCode = CollectionUtil.first(errorCodes);

                if (errorCode != null) {
                    errorReport.append(", errorCode = ").append(errorCode);
                }

                // An invalid JWT code means a logout if the user was already logged in; otherwise,
                // with Okta enabled, a separate Logout action signs out of Okta, so its outcome
                // does not settle this action.
                if (errorCode != null && errorCode.equals("jwtInvalidAccessCode")) {
                    if (userIsAlreadyLoggedIn) {
                        // force logout
                        errorReport.append(", LOGGING OUT USER");
                        AppHelpers.logOut(action);
                    } else if (Config.getInstance().isOktaLoginEnabled()) {
                        // sign out from okta
                        errorReport.append(", SIGN OUT FROM OKTA");
                        OktaService.getInstance().signOut(new AuthAction(AuthAction.AuthActionType.Logout));
                    }
                }

                AnalyticsService.getInstance().logUnexpectedError(new IllegalStateException(errorReport.toString()));

                String message = Controller.getInstance().getString(R.string.error_login_blocked);
                // 401 and 429 share the shape_blockage code and differ only in the message string.
                AppError error = new AppError(message, "error.app.atg", "shape_blockage", request);
                action.failWithError(error);
            } break;

            case 429: // Too Many Requests
            {
                // A rate-limited login also logs out a user who was already logged in before the
                // failure is reported.
                if( userIsAlreadyLoggedIn ) {
                    AppHelpers.logOut(action, authority);
                }

                String message = Controller.getInstance().getString(R.string.error_login_too_many_requests);
                AppError error = new AppError(message, "error.app.atg", "shape_blockage", request);
                action.failWithError(error);
            } break;

            default: {
                // Every other status, including other 2xx and 5xx codes, is passed to
                // failWithResponse.
                authority.failWithResponse(action, request, null, false);
            } break;
        }
    }
}
