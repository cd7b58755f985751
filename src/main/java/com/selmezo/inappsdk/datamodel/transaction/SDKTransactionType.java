/*
 * The only transaction type; performApi requires it for the encryption api.
 */
package com.selmezo.inappsdk.datamodel.transaction;

public enum SDKTransactionType {
    SDK_TRANSACTION_ENCRYPTION
}
