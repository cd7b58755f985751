package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.Nullable;

import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

/**
 * Provides initiation action for PayPal.
 */
public class PayPalInitiateAction extends AuthAction {
    /**
     * Stays null until setPayPalToken stores the token received for this action.
     */
    private String payPalToken;

    /**
     * Constructor for PayPal initiation.
     * @param callingContext the calling context.
     * @param callback the callback of the action
     */
    public PayPalInitiateAction(@Nullable CallingContext callingContext,
                    @Nullable Callback callback) {
        // Uses the four-argument base constructor, with no data object.
        super(AuthActionType.PayPalInitiate, null, callingContext, callback);
    }

    @Nullable
    public String getPayPalToken() {
        return payPalToken;
    }

    public void setPayPalToken(@Nullable String payPalToken) {
        this.payPalToken = payPalToken;
    }
}
