package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's payment token (play-services-wallet's old API is not served).
 */
public class PaymentMethodToken {

    private final String token;

    public PaymentMethodToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
