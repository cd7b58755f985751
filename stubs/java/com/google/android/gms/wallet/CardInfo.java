package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.UserAddress;

/**
 * Stand-in for Google Pay's card details (play-services-wallet's old API is not served).
 */
public class CardInfo {

    private final UserAddress billingAddress;

    /**
     * The constructor is public here, while the library's CardInfo has no public constructor.
     */
    public CardInfo(UserAddress billingAddress) {
        this.billingAddress = billingAddress;
    }

    public UserAddress getBillingAddress() {
        return billingAddress;
    }
}
