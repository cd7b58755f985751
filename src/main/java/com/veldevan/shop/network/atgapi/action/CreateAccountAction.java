/*
 * Carries the sign-up fields for an AuthAction of type CreateAccount: email, password, first and
 * last name, and a subscription flag. The constructor passes only the calling context and callback
 * to AuthAction and keeps the fields for the getters.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

/**
 * Create a new account with the provided credentials.
 */
public class CreateAccountAction extends AuthAction {
    private String email;
    private String password;
    private String firstName;
    private String lastName;
    /**
     * Set once in the constructor and read through isSubscribed; there are no setters, so every
     * field here is fixed once the action is built.
     */
    private boolean subscribed;

    public CreateAccountAction(@NonNull String email,
                               @NonNull String password,
                               @NonNull String firstName,
                               @NonNull String lastName,
                               boolean subscribed,
                               @Nullable CallingContext callingContext,
                               @Nullable Callback callback) {
        // Passes CreateAccount as the action type, with null for the data object and for the two
        // arguments after the calling context.
        super(AuthActionType.CreateAccount, null, callingContext, null, null, callback);
        this.email = email;
        this.password = password;
        this.firstName = firstName;
        this.lastName = lastName;
        this.subscribed = subscribed;
    }

    @NonNull
    public String getEmail() {
        return this.email;
    }

    @NonNull
    public String getPassword() {
        return this.password;
    }

    @NonNull
    public String getFirstName() {
        return firstName;
    }

    @NonNull
    public String getLastName() {
        return lastName;
    }

    public boolean isSubscribed() {
        return subscribed;
    }
}
