/*
 * Runs one transaction at a time through a shared singleton. submitTransaction wraps the
 * transaction, profileId and merchantId in an InAppEncryptEnvelope. It then starts
 * InAppConnectionService with a result receiver. Later, onReceiveResult clears the static busy
 * flag and passes the parsed response or error to the callback stored at submission.
 */
package com.selmezo.inappsdk.connectors.inapp;

import android.os.Bundle;
import android.os.Handler;

import com.selmezo.inappsdk.common.error.SDKError;
import com.selmezo.inappsdk.connectors.inapp.envelopes.InAppEncryptEnvelope;
import com.selmezo.inappsdk.connectors.inapp.receivers.TransactionResultReceiver;
import com.selmezo.inappsdk.datamodel.SDKGateway;
import com.selmezo.inappsdk.datamodel.response.SDKGatewayResponse;
import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionObject;
import com.selmezo.inappsdk.datamodel.transaction.callbacks.SDKApiConnectionCallback;

class InAppGateway extends SDKGateway implements TransactionResultReceiver.Receiver {

    private static boolean busy = false;

    private static InAppGateway instance = new InAppGateway();

    private TransactionResultReceiver receiver;

    private SDKApiConnectionCallback callback;

    protected String profileId;
    protected String merchantId;

    private InAppGateway() {
    }
    
    public static InAppGateway getInstance() {
        return instance;
    }

    protected boolean submitTransaction(SDKTransactionObject transactionObject, SDKApiConnectionCallback callback) {

        // A submission made while another is pending is dropped, and its callback is never called.
        if (busy) {
            return busy;
        }

        // The receiver is created once and reused; new Handler() binds to the calling thread's
        // Looper, so the first call needs a Looper thread, and results arrive on it.
        if (receiver == null) {
            receiver = new TransactionResultReceiver(new Handler());
            receiver.setReceiver(this);
        }

        busy = true;

        this.callback = callback;

        InAppEncryptEnvelope encryptEnvelope = new InAppEncryptEnvelope(transactionObject, profileId, merchantId);
        // InAppSDKApiClient's context reference must hold a live Context here.
        InAppConnectionService.startTransaction(InAppSDKApiClient.getContextRef().get(), encryptEnvelope, receiver);


        return busy;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        // busy is cleared for every result code, including codes other than 100 and 200, which
        // reach no callback.
        busy = false;
        SDKGatewayResponse response;
        SDKError error;
        switch (resultCode) {
            // Code 100 carries a Parcelable SDKGatewayResponse, and code 200 carries a
            // Serializable SDKError, each under its own key.
            case 100:
                response = (SDKGatewayResponse) resultData.getParcelable("SERVICE_RESULT_RESPONSE_KEY");
                this.callback.onResponseReceived(response);
                break;
            case 200:
                error = (SDKError) resultData.getSerializable("SERVICE_RESULT_ERROR_KEY");
                this.callback.onErrorReceived(error);
                break;
        }
    }
}
