package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Stand-in for Google Pay's sheet result (play-services-wallet's old API is not served): token,
 * card and shipping address. The stand-in sheet (AutoResolveHelper) passes it in its result intent
 * by a key to the instance, kept here.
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

    private static final String KEY = "com.google.android.gms.wallet.PaymentData";
    private static final java.util.Map<String, PaymentData> passed = new java.util.HashMap<>();

    void putIntoIntent(Intent data) {
        // Only a key goes into the intent. The object stays in the static map for good, while the
        // library writes the data itself into the intent.
        String key = String.valueOf(System.identityHashCode(this));
        passed.put(key, this);
        data.putExtra(KEY, key);
    }

    public static PaymentData getFromIntent(Intent data) {
        return data == null ? null : passed.get(data.getStringExtra(KEY));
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
