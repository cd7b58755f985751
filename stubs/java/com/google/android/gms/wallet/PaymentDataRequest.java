package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Pay's sheet request (play-services-wallet's old API is not served).
 */
public class PaymentDataRequest {

    private TransactionInfo transactionInfo;
    private boolean shippingAddressRequired;
    private boolean phoneNumberRequired;
    private PaymentMethodTokenizationParameters paymentMethodTokenizationParameters;
    private final List<Integer> allowedPaymentMethods = new ArrayList<>();
    private CardRequirements cardRequirements;

    public static Builder newBuilder() {
        return new PaymentDataRequest().new Builder();
    }

    public TransactionInfo getTransactionInfo() { return transactionInfo; }
    public boolean isShippingAddressRequired() { return shippingAddressRequired; }
    public boolean isPhoneNumberRequired() { return phoneNumberRequired; }
    public PaymentMethodTokenizationParameters getPaymentMethodTokenizationParameters() { return paymentMethodTokenizationParameters; }
    public List<Integer> getAllowedPaymentMethods() { return allowedPaymentMethods; }
    public CardRequirements getCardRequirements() { return cardRequirements; }

    public final class Builder {
        public Builder setTransactionInfo(TransactionInfo info) { transactionInfo = info; return this; }
        public Builder setShippingAddressRequired(boolean required) { shippingAddressRequired = required; return this; }
        public Builder setPhoneNumberRequired(boolean required) { phoneNumberRequired = required; return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) { paymentMethodTokenizationParameters = parameters; return this; }
        public Builder addAllowedPaymentMethod(int method) { allowedPaymentMethods.add(method); return this; }
        public Builder setCardRequirements(CardRequirements requirements) { cardRequirements = requirements; return this; }
        /**
         * build returns this object unchecked, even with no payment method or card requirements
         * set, which the library's builder refuses with an exception.
         */
        public PaymentDataRequest build() { return PaymentDataRequest.this; }
    }
}
