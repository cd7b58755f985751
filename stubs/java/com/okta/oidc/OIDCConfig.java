/*
 * create checks nothing, so an unset client id, redirect URI or discovery URI stays null, where
 * the library's builder rejects an incomplete config.
 */
package com.okta.oidc;

/**
 * Stand-in for Okta OIDC's configuration (the Okta OIDC Android SDK is not served): client id,
 * redirect URI, scopes and the authorization server's issuer URL.
 */
public class OIDCConfig {

    private final String clientId;
    private final String redirectUri;
    private final String[] scopes;
    private final String issuer;

    private OIDCConfig(Builder builder) {
        clientId = builder.clientId;
        redirectUri = builder.redirectUri;
        scopes = builder.scopes;
        issuer = builder.discoveryUri;
    }

    public String getClientId() {
        return clientId;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public String[] getScopes() {
        return scopes;
    }

    public String getIssuer() {
        return issuer;
    }

    public static class Builder {
        private String clientId;
        private String redirectUri;
        private String[] scopes = {"openid"};
        private String discoveryUri;

        public Builder clientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder redirectUri(String redirectUri) {
            this.redirectUri = redirectUri;
            return this;
        }

        public Builder scopes(String... scopes) {
            this.scopes = scopes;
            return this;
        }

        public Builder discoveryUri(String discoveryUri) {
            this.discoveryUri = discoveryUri;
            return this;
        }

        public OIDCConfig create() {
            return new OIDCConfig(this);
        }
    }
}
