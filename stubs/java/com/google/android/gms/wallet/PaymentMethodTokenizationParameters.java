/*
 * addParameter keeps empty names and values, which the library's builder rejects.
 */
package com.google.android.gms.wallet;

import android.os.Bundle;

/**
 * Stand-in for Google Pay's tokenisation settings (play-services-wallet's old API is not served).
 */
public class PaymentMethodTokenizationParameters {

    private int paymentMethodTokenizationType;
    private final Bundle parameters = new Bundle();

    public static Builder newBuilder() {
        return new PaymentMethodTokenizationParameters().new Builder();
    }

    public int getPaymentMethodTokenizationType() { return paymentMethodTokenizationType; }
    public Bundle getParameters() { return parameters; }

    public final class Builder {
        public Builder setPaymentMethodTokenizationType(int type) { paymentMethodTokenizationType = type; return this; }
        public Builder addParameter(String name, String value) { parameters.putString(name, value); return this; }
        public PaymentMethodTokenizationParameters build() { return PaymentMethodTokenizationParameters.this; }
    }
}
