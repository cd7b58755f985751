/*
 * Describes a login change as a LoginType plus a user-changed flag and broadcasts it to listeners
 * held in one static Notifier. notifyLoginStatus builds the status, logs it and hands the notifier
 * a runnable that delivers that same instance to each listener. The credential and login checks
 * are passed to a new Login AuthAction built on each call.
 */
package com.veldevan.shop.network;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.gateway.TextUtils2;

import com.veldevan.kernel.Logger;
import com.veldevan.kernel.Notifier;

/**
 Wrapper class to identify current login status.
 */
public class LoginStatus {
    /** Status listener. **/
    public interface Listener {
        void onLoginStatusChanged(@NonNull LoginStatus status);
    }

    /** Login type enum. **/
    public enum LoginType {
        loggedIn("logged_in"),
        loggedOut("logged_out"),
        reauthed("reauthed");

        private String name;

        LoginType(String name) {
            this.name = name;
        }
    }

    private static final String logTag = LoginStatus.class.getSimpleName();
    private static final Notifier<Listener> listeners = new Notifier<>();

    /**
     * Status of the login.
     */
    private LoginType loginType;

    /**
     * If true, it means the logged-in/out user is different from the one before the action.
     */
    private boolean isUserChanged;

    /**
     * Private, so instances come only from notifyLoginStatus.
     */
    private LoginStatus(@NonNull LoginType type, boolean isUserChanged) {
        this.loginType = type;
        this.isUserChanged = isUserChanged;
    }

    /**
     * Check if user is logged in or not.
     * @return true if user is logged in, false otherwise
     */
    public static boolean isLoggedIn() {
        return new AuthAction(AuthAction.AuthActionType.Login).isExpired();
    }

    @NonNull
    public static AuthCredentials getCredentials() {
        // Builds a new Login AuthAction on every call and returns its credentials; nothing is
        // cached in this class.
        return new AuthAction(AuthAction.AuthActionType.Login).getCredentials();
    }

    public static void notifyLoginStatus(boolean isLoggedIn, final boolean isUserChanged) {
        // Maps the boolean to loggedIn or loggedOut only, so reauthed is never produced here. The
        // status is final so the anonymous runnable can capture it, and every listener receives
        // the same object.
        final LoginStatus loginStatus = new LoginStatus(isLoggedIn ? LoginType.loggedIn : LoginType.loggedOut,
                isUserChanged);
        Logger.d(LoginStatus.logTag, loginStatus.toString());
        listeners.notifyTargets(new Notifier.NotificationRunnable() {
            @Override
            public void onNotify(@NonNull Object listenerObj) {
                ((Listener)listenerObj).onLoginStatusChanged(loginStatus);
            }
        });
    }

    public static void addListener(@NonNull Listener listener) {
        LoginStatus.listeners.register(listener);
    }

    public static void removeListener(@NonNull Listener listener) {
        LoginStatus.listeners.unregister(listener);
    }

    @NonNull
    public LoginType getLoginType() {
        return loginType;
    }

    @Nullable
    @Override
    public String toString() {
        // Produces text such as LoginStatus{loginType=loggedIn, mIsUserChanged=false}; the enum
        // prints its constant name, not its name field, because LoginType does not override
        // toString.
        return TextUtils2.newBuilderWithString("LoginStatus{loginType=").append(loginType)
                .append(", mIsUserChanged=").append(isUserChanged).append('}').toString();
    }
}
