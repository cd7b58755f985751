package com.okta.oidc;

/**
 * Stand-in for Okta OIDC's request callback (the Okta OIDC Android SDK is not served).
 */
public interface RequestCallback<T, U extends Exception> {
    void onSuccess(T result);

    void onError(String error, U exception);
}
