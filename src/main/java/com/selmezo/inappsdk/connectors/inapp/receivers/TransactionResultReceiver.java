/*
 * Relays results from the connection service's worker thread to one registered Receiver. The
 * ResultReceiver base posts each result to the given handler's thread.
 */
package com.selmezo.inappsdk.connectors.inapp.receivers;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the connection service's result to the gateway on the handler's thread.
 */
public class TransactionResultReceiver extends ResultReceiver {

    private Receiver receiver;

    public TransactionResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        this.receiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives before setReceiver, or after the receiver is set to null, is
        // dropped.
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
