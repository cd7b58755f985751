package com.okta.oidc.clients.web;

import com.okta.oidc.OIDCConfig;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.net.OktaHttpClient;

/**
 * Stand-in for Okta OIDC's browser sign-in client (the Okta OIDC Android SDK is not served). No
 * browser flow runs here; its session holds the tokens of a browser sign-in, if any.
 */
public class WebAuthClient {

    private final OIDCConfig config;
    private final OktaHttpClient httpClient;
    private final SessionClient sessionClient = new SessionClient();

    public WebAuthClient(OIDCConfig config, OktaHttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
    }

    /**
     * Nothing in this class ever sets these tokens, since no browser flow exists here.
     */
    public SessionClient getSessionClient() {
        return sessionClient;
    }
}
