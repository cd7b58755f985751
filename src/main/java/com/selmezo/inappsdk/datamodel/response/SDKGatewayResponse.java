/*
 * Holds the four text fields read from the gateway's reply and carries them through a Bundle as a
 * Parcelable. The connection service builds it from the reply's elements, and the Parcel
 * constructor rebuilds it on the receiving side.
 */
package com.selmezo.inappsdk.datamodel.response;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The gateway's reply: its decision (ACCEPT, REJECT, ERROR ...), reason code, request id and,
 * for an accepted encryption, the encrypted payment data.
 */
public class SDKGatewayResponse implements Parcelable {

    private final String decision;
    private final String reasonCode;
    private final String requestId;
    private final String encryptedPaymentData;

    public SDKGatewayResponse(String decision, String reasonCode, String requestId, String encryptedPaymentData) {
        this.decision = decision;
        this.reasonCode = reasonCode;
        this.requestId = requestId;
        this.encryptedPaymentData = encryptedPaymentData;
    }

    /**
     * Reads fields in the same order writeToParcel writes them. Changing one order without the
     * other mixes up the fields.
     */
    protected SDKGatewayResponse(Parcel in) {
        decision = in.readString();
        reasonCode = in.readString();
        requestId = in.readString();
        encryptedPaymentData = in.readString();
    }

    public String getDecision() {
        return decision;
    }

    public String getReasonCode() {
        return reasonCode;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getEncryptedPaymentData() {
        return encryptedPaymentData;
    }

    /**
     * The match is exact and case-sensitive: "accept", or a null decision from a reply without
     * that element, both give false.
     */
    public boolean isAccepted() {
        return "ACCEPT".equals(decision);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(decision);
        dest.writeString(reasonCode);
        dest.writeString(requestId);
        dest.writeString(encryptedPaymentData);
    }

    @Override
    public int describeContents() {
        // Zero, because the object holds only strings and no file descriptors.
        return 0;
    }

    /**
     * Android finds the creator through the public static field named CREATOR, so its name and
     * modifiers must stay as they are.
     */
    public static final Creator<SDKGatewayResponse> CREATOR = new Creator<SDKGatewayResponse>() {
        @Override
        public SDKGatewayResponse createFromParcel(Parcel in) {
            return new SDKGatewayResponse(in);
        }

        @Override
        public SDKGatewayResponse[] newArray(int size) {
            return new SDKGatewayResponse[size];
        }
    };
}
