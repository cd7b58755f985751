/*
 * Listens for the outcomes of sent transactions. Refused requests never reach it, because
 * performApi returns false before sending.
 */
package com.selmezo.inappsdk.datamodel.transaction.callbacks;

import com.selmezo.inappsdk.common.error.SDKError;
import com.selmezo.inappsdk.datamodel.response.SDKGatewayResponse;

/**
 * Receives the gateway's answer to a submitted transaction: a response, or an error when the
 * request could not be carried out.
 */
public interface SDKApiConnectionCallback {

    void onResponseReceived(SDKGatewayResponse response);

    void onErrorReceived(SDKError error);
}
