package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's transaction (play-services-wallet's old API is not served): total,
 * its status and currency.
 */
public class TransactionInfo {

    private int totalPriceStatus;
    private String totalPrice;
    private String currencyCode;

    public static Builder newBuilder() {
        return new TransactionInfo().new Builder();
    }

    public int getTotalPriceStatus() { return totalPriceStatus; }
    public String getTotalPrice() { return totalPrice; }
    public String getCurrencyCode() { return currencyCode; }

    public final class Builder {
        public Builder setTotalPriceStatus(int status) { totalPriceStatus = status; return this; }
        public Builder setTotalPrice(String price) { totalPrice = price; return this; }
        public Builder setCurrencyCode(String code) { currencyCode = code; return this; }
        /**
         * build returns this object unchecked, while the library's builder rejects a missing
         * currency code.
         */
        public TransactionInfo build() { return TransactionInfo.this; }
    }
}
