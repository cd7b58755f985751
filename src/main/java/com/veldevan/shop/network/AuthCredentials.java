/*
 * Holds one user's sign-in state in memory: access and refresh tokens with the access-token
 * expiry, two JWTs, user name and password, previous and Touch ID user names, a profile JSON
 * object and an optional Okta AuthClient. loadFromKeyStore and saveToKeyStore copy the token,
 * name, password and profile fields to and from a KeyStoreDomain under fixed keys, while
 * lastLoginTime and authClient live in memory only. clearSession wipes the whole session but keeps
 * the last user name, and clearTokens drops only the tokens; both sign out and release the
 * AuthClient. Callers set fields first, then call saveToKeyStore to persist them.
 */
package com.veldevan.shop.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.kernel.JsonUtil;
import com.veldevan.kernel.KeyStoreDomain;
import com.veldevan.shop.service.DebugService;
import com.okta.oidc.clients.AuthClient;

import java.util.Date;

import org.json.JSONObject;

public class AuthCredentials {
    @Nullable
    private String accessToken;
    @Nullable
    private Date accessTokenExpiry;
    @Nullable
    private String atgJwt;
    @NonNull
    private Date lastLoginTime = new Date(0);
    @Nullable
    private String oktaJwt;
    @Nullable
    private String password;
    @Nullable
    private String previousUserName;
    @Nullable
    private String refreshToken;
    @Nullable
    private String touchIdUsername;
    @Nullable
    private String userName;
    @Nullable
    private JSONObject userProfile;
    @Nullable
    private AuthClient authClient;
    @Nullable
    private KeyStoreDomain keyStore;

    /**
     * The keystore is created only while DebugService reports disabled; when it is enabled,
     * keyStore stays null and both loadFromKeyStore and saveToKeyStore do nothing.
     */
    public AuthCredentials(@NonNull String keyAlias) {
        if (!DebugService.instance.isEnabled()) {
            keyStore = new KeyStoreDomain(keyAlias);
        }
    }

    public AuthCredentials() {
        this("");
    }

    public void setUserProfile(@Nullable JSONObject profile) {
         userProfile = profile;
    }

    @Nullable
    public String getAccessToken() {
        return accessToken;
    }

    @Nullable
    public Date getAccessTokenExpiry() {
        return accessTokenExpiry;
    }

    @NonNull
    public Date getLastLoginTime() {
        return lastLoginTime;
    }

    public AuthClient getAuthClient() {
        return authClient;
    }

    @Nullable
    public String getAtgJwt() {
        return atgJwt;
    }

    @Nullable
    public String getRefreshToken() {
        return refreshToken;
    }

    @Nullable
    public String getOktaJwt() {
        return oktaJwt;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public String getPreviousUserName() {
        return previousUserName;
    }

    @Nullable
    public String getTouchIdUsername() {
        return touchIdUsername;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public JSONObject getUserProfile() {
        return userProfile;
    }

    /**
     * Overwrites each persisted field with what the keystore returns, null included.
     * previousUserName falls back to the loaded userName, and userProfile falls back to an empty
     * object when parsing yields null, so getUserProfile is non-null after a load.
     */
    public void loadFromKeyStore() {
        if (keyStore != null) {
            accessToken = keyStore.get("access_token");
            accessTokenExpiry = keyStore.getDate("access_token_expiry");
            atgJwt = keyStore.get("atg_jwt");
            oktaJwt = keyStore.get("okta_jwt");
            refreshToken = keyStore.get("refresh_token");
            userName = keyStore.get("user_name");
            password = keyStore.get("password");
            previousUserName = keyStore.get("previous_user_name");
            if (previousUserName == null) previousUserName = userName;
            touchIdUsername = keyStore.get("touch_id_username");
            userProfile = JsonUtil.parseJSONObject(keyStore.get("user_profile"));
            if (userProfile == null) userProfile = new JSONObject();
        }
    }

    /**
     * Copies userName into previousUserName before the wipe so the last user name survives it; if
     * no one is signed in, the older previousUserName is kept.
     */
    public void clearSession() {
        if (userName != null) {
            previousUserName = userName;
        }

        accessToken = null;
        accessTokenExpiry = null;
        atgJwt = null;
        oktaJwt = null;
        password = null;
        refreshToken = null;
        userName = null;
        // Resets to an empty object rather than null, so getUserProfile stays non-null after a
        // sign-out.
        userProfile = new JSONObject();
        touchIdUsername = null;
        lastLoginTime = new Date(0);
        // Signs out, then drops the client so a repeated clear does not sign out a second time.
        if (authClient != null) {
            authClient.signOut(null);
            authClient = null;
        }
    }

    /**
     * A narrower wipe than clearSession: userName, password, touchIdUsername, userProfile and
     * lastLoginTime keep their values.
     */
    void clearTokens() {
        accessToken = null;
        accessTokenExpiry = null;
        atgJwt = null;
        oktaJwt = null;
        refreshToken = null;
        if (authClient != null) {
            authClient.signOut(null);
            authClient = null;
        }
    }

    /**
     * Public entry to clearTokens, so outside callers can drop tokens while keeping the user name,
     * password and profile.
     */
    public void reset() {
        clearTokens();
    }

    // Expires the access token now when a refresh token is available.
    public void refreshExpiry() {
        // Does nothing when there is no expiry, so a token without a known expiry is not given one
        // here.
        if (accessTokenExpiry != null && refreshToken != null) {
            accessTokenExpiry = new Date();
        }
    }

    /**
     * Each put takes the value first and the key second, and null fields are passed as null. The
     * expiry is stored as epoch milliseconds in text, which loadFromKeyStore reads back through
     * getDate.
     */
    public void saveToKeyStore() {
        if (keyStore != null) {
            keyStore.put(accessToken, "access_token");
            keyStore.put(accessTokenExpiry == null ? null : String.valueOf(accessTokenExpiry.getTime()), "access_token_expiry");
            keyStore.put(atgJwt, "atg_jwt");
            keyStore.put(oktaJwt, "okta_jwt");
            keyStore.put(password, "password");
            keyStore.put(previousUserName, "previous_user_name");
            keyStore.put(refreshToken, "refresh_token");
            keyStore.put(userName, "user_name");
            keyStore.put(userProfile == null ? null : userProfile.toString(), "user_profile");
            keyStore.put(touchIdUsername, "touch_id_username");
        }
    }

    public void setAccessToken(@Nullable String accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * The expiry is relative to the current clock: for 3600 it becomes now plus 3,600,000 ms.
     */
    public void setExpiryInSeconds(int expiryInSeconds) {
        accessTokenExpiry = new Date();
        accessTokenExpiry.setTime(accessTokenExpiry.getTime() + (expiryInSeconds * 1000));
    }

    public void setAccessTokenExpiry(@Nullable Date accessTokenExpiry) {
        this.accessTokenExpiry = accessTokenExpiry;
    }

    public void setAtgJwt(@Nullable String atgJwt) {
        this.atgJwt = atgJwt;
    }

    public void setLastLoginTime(@NonNull Date lastLoginTime) { this.lastLoginTime = lastLoginTime; }

    public void setAuthClient(@Nullable AuthClient authClient) { this.authClient = authClient; }

    public void setOktaJwt(@Nullable String oktaJwt) {
        this.oktaJwt = oktaJwt;
    }

    public void setPassword(@Nullable String password) {
        this.password = password;
    }

    public void setRefreshToken(@Nullable String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setTouchIdUsername(@Nullable String username) {
        this.touchIdUsername = username;
    }

    public void setUserName(@Nullable String userName) {
        this.userName = userName;
    }
}
