package com.okta.oidc.clients.sessions;

import com.okta.oidc.Tokens;

/**
 * Stand-in for Okta OIDC's session client (the Okta OIDC Android SDK is not served): holds the
 * tokens of the signed-in session in memory.
 */
public class SessionClient {

    private Tokens tokens;

    public Tokens getTokens() {
        return tokens;
    }

    public void setTokens(Tokens tokens) {
        this.tokens = tokens;
    }

    public boolean isAuthenticated() {
        return tokens != null;
    }

    public void clear() {
        tokens = null;
    }
}
