/*
 * Represents an immutable transaction built in two steps. createTransactionObject fixes the type,
 * the builder's optional setters fill in the reference code, card and billTo, and build copies
 * them into final fields. The object is Serializable, and so are the card and billTo it holds.
 */
package com.selmezo.inappsdk.datamodel.transaction;

import com.selmezo.inappsdk.datamodel.transaction.fields.SDKBillTo;
import com.selmezo.inappsdk.datamodel.transaction.fields.SDKCardData;

import java.io.Serializable;

/**
 * One transaction for the gateway: its type, the merchant's reference code, the card and the
 * name it is billed to. Built through createTransactionObject(type).
 */
public class SDKTransactionObject implements Serializable {

    private final SDKTransactionType type;
    private final String merchantReferenceCode;
    private final SDKCardData cardData;
    private final SDKBillTo billTo;

    /**
     * Copies the builder's current values, so later builder calls do not reach an object already
     * built.
     */
    private SDKTransactionObject(Builder builder) {
        this.type = builder.type;
        this.merchantReferenceCode = builder.merchantReferenceCode;
        this.cardData = builder.cardData;
        this.billTo = builder.billTo;
    }

    /**
     * The only way to get a builder, since the builder's constructor is private. A null type is
     * accepted here but fails performApi's encryption check.
     */
    public static Builder createTransactionObject(SDKTransactionType type) {
        return new Builder(type);
    }

    public SDKTransactionType getTransactionType() {
        return type;
    }

    public String getMerchantReferenceCode() {
        return merchantReferenceCode;
    }

    public SDKCardData getCardData() {
        return cardData;
    }

    public SDKBillTo getBillTo() {
        return billTo;
    }

    public static class Builder {
        private final SDKTransactionType type;
        private String merchantReferenceCode;
        private SDKCardData cardData;
        private SDKBillTo billTo;

        private Builder(SDKTransactionType type) {
            this.type = type;
        }

        public Builder merchantReferenceCode(String merchantReferenceCode) {
            this.merchantReferenceCode = merchantReferenceCode;
            return this;
        }

        public Builder cardData(SDKCardData cardData) {
            this.cardData = cardData;
            return this;
        }

        public Builder billTo(SDKBillTo billTo) {
            this.billTo = billTo;
            return this;
        }

        /**
         * Each call makes a new object from the builder's values, so one builder can produce
         * several transactions.
         */
        public SDKTransactionObject build() {
            return new SDKTransactionObject(this);
        }
    }
}
