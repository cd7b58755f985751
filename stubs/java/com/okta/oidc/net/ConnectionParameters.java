/*
 * The header map is copied, so the caller's later changes to it are not seen, but the form map is
 * kept as passed. The connect and read timeouts are fixed at 15000 and 10000 ms.
 */
package com.okta.oidc.net;

import android.net.Uri;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Okta OIDC's connection parameters (the Okta OIDC Android SDK is not served):
 * method, headers, form parameters and timeouts of one request.
 */
public class ConnectionParameters {

    public enum RequestMethod {
        GET, POST
    }

    private final RequestMethod requestMethod;
    private final HashMap<String, String> requestProperties;
    private final Map<String, String> postParameters;
    private final int connectionTimeoutMs;
    private final int readTimeOutMs;

    public ConnectionParameters(RequestMethod requestMethod, Map<String, String> requestProperties,
                                Map<String, String> postParameters) {
        this.requestMethod = requestMethod;
        this.requestProperties = requestProperties != null ? new HashMap<>(requestProperties) : new HashMap<String, String>();
        this.postParameters = postParameters;
        this.connectionTimeoutMs = 15000;
        this.readTimeOutMs = 10000;
    }

    public RequestMethod requestMethod() {
        return requestMethod;
    }

    public Map<String, String> requestProperties() {
        return requestProperties;
    }

    public Map<String, String> postParameters() {
        return postParameters;
    }

    public int connectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public int readTimeOutMs() {
        return readTimeOutMs;
    }

    /** The form parameters as an application/x-www-form-urlencoded body. */
    public byte[] getEncodedPostParameters() {
        if (postParameters == null) {
            return null;
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> entry : postParameters.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(Uri.encode(entry.getKey())).append('=').append(Uri.encode(entry.getValue()));
        }
        return body.toString().getBytes(StandardCharsets.UTF_8);
    }
}
