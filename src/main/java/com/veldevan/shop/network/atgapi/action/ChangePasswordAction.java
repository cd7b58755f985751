/*
 * Holds the old and new password for an AuthAction of type ChangePassword. Only the calling
 * context and callback are passed to the AuthAction constructor, with null for its other
 * arguments, and the passwords are read through getters.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

public class ChangePasswordAction extends AuthAction {
    private String oldPassword;
    private String newPassword;

    public ChangePasswordAction(@NonNull String oldPassword,
                    @NonNull String newPassword,
                    @Nullable CallingContext callingContext,
                    @Nullable Callback callback) {
        super(AuthActionType.ChangePassword, null, callingContext, null, null, callback);
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
    }

    @NonNull
    public String getOldPassword() {
        return oldPassword;
    }

    @NonNull
    public String getNewPassword() {
        return newPassword;
    }
}
