package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Pay's card requirements (play-services-wallet's old API is not served).
 */
public class CardRequirements {

    private boolean billingAddressRequired;
    private int billingAddressFormat;
    private final List<Integer> allowedCardNetworks = new ArrayList<>();

    public static Builder newBuilder() {
        return new CardRequirements().new Builder();
    }

    public boolean isBillingAddressRequired() { return billingAddressRequired; }
    public int getBillingAddressFormat() { return billingAddressFormat; }
    public List<Integer> getAllowedCardNetworks() { return allowedCardNetworks; }

    public final class Builder {
        public Builder setBillingAddressRequired(boolean required) { billingAddressRequired = required; return this; }
        public Builder setBillingAddressFormat(int format) { billingAddressFormat = format; return this; }
        public Builder addAllowedCardNetwork(int network) { allowedCardNetworks.add(network); return this; }
        /**
         * build returns this object even when no card network was added; the library's builder
         * rejects that.
         */
        public CardRequirements build() { return CardRequirements.this; }
    }
}
