/*
 * Bundles an order submission through a wallet: the order, a payment token, a billing address, an
 * optional shipping address, an optional OrderShippingAddress and a same-as-billing flag. The
 * order and the callback go to the AuthAction constructor with the type WalletOrderSubmit. The
 * other values are stored in fields and read through getters; there are no setters, so they are
 * fixed once the action is built.
 */
package com.veldevan.shop.network.atgapi.action;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.identity.intents.model.UserAddress;
import com.veldevan.shop.model.Order;
import com.veldevan.shop.model.OrderShippingAddress;
import com.veldevan.shop.network.AuthAction;
import com.veldevan.shop.util.CallingContext;

public class WalletOrderSubmitAction extends AuthAction {
    @Nullable private OrderShippingAddress orderShippingAddress;

    @Nullable private UserAddress shippingAddress;

    @NonNull private UserAddress billingAddress;
    @NonNull
    private String paymentToken;

    /**
     * Stored as given next to shippingAddress; the class does not reconcile the flag with the two
     * addresses, so code that reads this action must choose which address applies.
     */
    private boolean sameAsBilling;

    public WalletOrderSubmitAction(@NonNull Order order,
                                   @NonNull String paymentToken,
                                   @NonNull UserAddress billingAddress,
                                   boolean sameAsBilling,
                                   @Nullable UserAddress shippingAddress,
                                   @Nullable OrderShippingAddress orderShippingAddress,
                                   @Nullable CallingContext callingContext,
                                   @Nullable Callback callback) {
        super(AuthActionType.WalletOrderSubmit, order, null, null, null, callback);
        this.paymentToken = paymentToken;
        this.billingAddress = billingAddress;
        this.sameAsBilling = sameAsBilling;
        this.shippingAddress = shippingAddress;
        this.orderShippingAddress = orderShippingAddress;
    }

    @NonNull
    public UserAddress getBillingAddress() {
        return billingAddress;
    }

    @NonNull
    public String getPaymentToken() {
        return paymentToken;
    }

    @Nullable
    public OrderShippingAddress getOrderShippingAddress() {
        return orderShippingAddress;
    }

    @Nullable
    public UserAddress getShippingAddress() {
        return shippingAddress;
    }

    public boolean isSameAsBilling() {
        return sameAsBilling;
    }

}
