package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Stand-in for Google Pay's sheet result (play-services-wallet's old API is not served): token,
 * card and shipping address. No sheet runs here, so no intent carries one.
 */
public class PaymentData {

    private final PaymentMethodToken paymentMethodToken;
    private final CardInfo cardInfo;
    private final UserAddress shippingAddress;

    public PaymentData(PaymentMethodToken paymentMethodToken, CardInfo cardInfo, UserAddress shippingAddress) {
        this.paymentMethodToken = paymentMethodToken;
        this.cardInfo = cardInfo;
        this.shippingAddress = shippingAddress;
    }

    public static PaymentData getFromIntent(Intent data) {
        return null;
    }

    public PaymentMethodToken getPaymentMethodToken() {
        return paymentMethodToken;
    }

    public CardInfo getCardInfo() {
        return cardInfo;
    }

    public UserAddress getShippingAddress() {
        return shippingAddress;
    }
}
