/*
 * Keeps card networks only; the library's request also takes payment methods and a JSON form.
 */
package com.google.android.gms.wallet;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Pay's readiness request (play-services-wallet's old API is not served).
 */
public class IsReadyToPayRequest {

    private final List<Integer> allowedCardNetworks = new ArrayList<>();

    public static Builder newBuilder() {
        return new IsReadyToPayRequest().new Builder();
    }

    public List<Integer> getAllowedCardNetworks() {
        return allowedCardNetworks;
    }

    public final class Builder {
        public Builder addAllowedCardNetwork(int network) {
            allowedCardNetworks.add(network);
            return this;
        }

        public IsReadyToPayRequest build() {
            return IsReadyToPayRequest.this;
        }
    }
}
