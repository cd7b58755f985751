/*
 * Holds the email address for an AuthAction of type ForgotPassword. The constructor passes the
 * calling context and callback, with null for the remaining AuthAction arguments, and getEmail
 * returns the address unchanged.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

/**
 * Forgot password request.
 */
public class ForgotPasswordAction extends AuthAction {
    private String email;

    public ForgotPasswordAction(@NonNull String email,
                             @Nullable CallingContext callingContext,
                             @Nullable Callback callback) {
        super(AuthActionType.ForgotPassword, null, callingContext, null, null, callback);
        this.email = email;
    }

    @NonNull
    public String getEmail() {
        return email;
    }
}
