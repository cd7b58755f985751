/*
 * Keeps the chosen environment in a static field and hands the context to SDKCore as a weak
 * reference. performApi checks each transaction before passing it, with the merchant id and
 * signature, to the shared InAppGateway instance. The URL the connection service posts to comes
 * from the environment of the most recently built client.
 */
package com.selmezo.inappsdk.connectors.inapp;

import android.content.Context;

import com.selmezo.inappsdk.common.SDKCore;
import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionObject;
import com.selmezo.inappsdk.datamodel.transaction.SDKTransactionType;
import com.selmezo.inappsdk.datamodel.transaction.callbacks.SDKApiConnectionCallback;

import java.lang.ref.WeakReference;

/**
 * The SDK's entry point: built for an environment and a merchant, it submits transactions to the
 * in-app gateway and reports to its connection callback.
 */
public class InAppSDKApiClient {

    public enum Environment {
        ENV_TEST("https://gateway-test.inappsdk.example/commerce/1.x/transactionProcessor"),
        ENV_PROD("https://gateway.inappsdk.example/commerce/1.x/transactionProcessor");

        /**
         * Each enum constant exists once per process, so setGatewayUrl changes the URL for every
         * client that uses that environment from then on.
         */
        private String gatewayUrl;

        Environment(String gatewayUrl) {
            this.gatewayUrl = gatewayUrl;
        }

        public String getGatewayUrl() {
            return gatewayUrl;
        }

        /** The SDK's endpoint setting: where this environment's transactions go. */
        public void setGatewayUrl(String gatewayUrl) {
            this.gatewayUrl = gatewayUrl;
        }
    }

    public enum Api {
        API_ENCRYPTION
    }

    /**
     * Static and overwritten by every build, so all clients share the environment of the last
     * client built. It is ENV_TEST until the first build.
     */
    private static Environment environment = Environment.ENV_TEST;

    private final String merchantId;
    private final SDKApiConnectionCallback connectionCallback;

    private InAppSDKApiClient(Builder builder) {
        // Only a weak reference is kept, so the client does not keep the context alive; the
        // reference from getContextRef can later be empty.
        SDKCore.setContextRef(new WeakReference<>(builder.context));
        environment = builder.environment;
        this.merchantId = builder.merchantId;
        this.connectionCallback = builder.connectionCallback;
    }

    public static WeakReference<Context> getContextRef() {
        return SDKCore.getContextRef();
    }

    static String getGatewayUrl() {
        return environment.getGatewayUrl();
    }

    /**
     * Submits the transaction with the merchant's message signature. False when the request is
     * refused before sending: no callback, no signature, or a transaction that misses the data
     * its api needs. The outcome of a sent request goes to the connection callback.
     */
    public boolean performApi(Api api, SDKTransactionObject transactionObject, String messageSignature) {
        // For example, an empty signature, a missing callback or a client built with a null
        // merchant id all return false with nothing sent.
        if (connectionCallback == null || messageSignature == null || messageSignature.isEmpty()
                || transactionObject == null || merchantId == null) {
            return false;
        }
        // For encryption the transaction must have the encryption type and carry a card with an
        // account number. A card holding only expiry data returns false.
        if (api == Api.API_ENCRYPTION
                && (transactionObject.getTransactionType() != SDKTransactionType.SDK_TRANSACTION_ENCRYPTION
                || transactionObject.getCardData() == null
                || transactionObject.getCardData().getAccountNumber() == null)) {
            return false;
        }
        InAppGateway gateway = InAppGateway.getInstance();
        // The signature goes into the gateway's profileId. Both values are set on the shared
        // instance right before submitTransaction, whose result is returned as is.
        gateway.profileId = messageSignature;
        gateway.merchantId = merchantId;
        return gateway.submitTransaction(transactionObject, connectionCallback);
    }

    public static class Builder {
        private final Context context;
        private final Environment environment;
        private final String merchantId;
        private SDKApiConnectionCallback connectionCallback;

        public Builder(Context context, Environment environment, String merchantId) {
            this.context = context;
            this.environment = environment;
            this.merchantId = merchantId;
        }

        public Builder sdkConnectionCallback(SDKApiConnectionCallback connectionCallback) {
            this.connectionCallback = connectionCallback;
            return this;
        }

        public InAppSDKApiClient build() {
            return new InAppSDKApiClient(this);
        }
    }
}
