package com.google.android.gms.wallet;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Google Pay's client (play-services-wallet's old API is not served). The device's
 * wallet holds no card unless a test's own call puts one in (addToWallet): with none it is not
 * ready to pay and a payment sheet request fails; with one, the sheet hands back that card's
 * payment data.
 */
public class PaymentsClient {

    private final int environment;

    PaymentsClient(int environment) {
        // The environment is stored but never read, so test and production behave alike here.
        this.environment = environment;
    }

    private static PaymentData walletCard;

    /** The card the device's wallet holds (null: none); only a test's own call sets it. */
    public static void addToWallet(PaymentData card) {
        walletCard = card;
    }

    /**
     * The request is ignored, as it is in loadPaymentData; only whether a card is held counts.
     */
    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(walletCard != null);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (walletCard != null) {
            return Tasks.forResult(walletCard);
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.API_NOT_CONNECTED)));
    }
}
