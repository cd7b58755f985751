package com.okta.oidc.net;

import android.net.Uri;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Okta OIDC's pluggable HTTP client interface (the Okta OIDC Android SDK is not
 * served).
 */
public interface OktaHttpClient {
    InputStream connect(Uri uri, ConnectionParameters params) throws Exception;

    void cleanUp();

    void cancel();

    Map<String, List<String>> getHeaderFields();

    String getHeader(String header);

    int getResponseCode() throws java.io.IOException;

    int getContentLength();

    String getResponseMessage() throws java.io.IOException;
}
