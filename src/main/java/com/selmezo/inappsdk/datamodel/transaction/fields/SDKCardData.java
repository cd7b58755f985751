/*
 * Holds card fields as strings and passes them to the envelope as given, with no format check
 * here. The builder takes the number, month and year up front; the security code is optional.
 */
package com.selmezo.inappsdk.datamodel.transaction.fields;

import java.io.Serializable;

/**
 * The card to encrypt: number, expiry month and year, and the optional security code.
 */
public class SDKCardData implements Serializable {

    private final String accountNumber;
    private final String expirationMonth;
    private final String expirationYear;
    private final String cvNumber;

    private SDKCardData(Builder builder) {
        this.accountNumber = builder.accountNumber;
        this.expirationMonth = builder.expirationMonth;
        this.expirationYear = builder.expirationYear;
        this.cvNumber = builder.cvNumber;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public String getCvNumber() {
        return cvNumber;
    }

    public static class Builder {
        private final String accountNumber;
        private final String expirationMonth;
        private final String expirationYear;
        private String cvNumber;

        /**
         * All three accept null, but a null account number makes performApi refuse an encryption
         * request. Null expiry values only leave out their tags.
         */
        public Builder(String accountNumber, String expirationMonth, String expirationYear) {
            this.accountNumber = accountNumber;
            this.expirationMonth = expirationMonth;
            this.expirationYear = expirationYear;
        }

        /**
         * May stay unset, and the envelope then has no cvNumber element.
         */
        public Builder cvNumber(String cvNumber) {
            this.cvNumber = cvNumber;
            return this;
        }

        public SDKCardData build() {
            return new SDKCardData(this);
        }
    }
}
