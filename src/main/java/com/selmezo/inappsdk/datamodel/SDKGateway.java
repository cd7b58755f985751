/*
 * Abstract base with one hook, submitTransaction, which takes a transaction and the callback for
 * its outcome and returns a boolean to its caller.
 */
package com.selmezo.inappsdk.datamodel;

import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionObject;
import com.selmezo.inappsdk.datamodel.transaction.callbacks.SDKApiConnectionCallback;

/**
 * A gateway takes a built transaction and reports its outcome to the callback.
 */
public abstract class SDKGateway {

    protected abstract boolean submitTransaction(SDKTransactionObject transactionObject, SDKApiConnectionCallback callback);
}
