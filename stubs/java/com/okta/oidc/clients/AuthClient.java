package com.okta.oidc.clients;

import android.net.Uri;
import android.util.Base64;

import com.okta.oidc.OIDCConfig;
import com.okta.oidc.RequestCallback;
import com.okta.oidc.Tokens;
import com.okta.oidc.clients.sessions.SessionClient;
import com.okta.oidc.net.ConnectionParameters;
import com.okta.oidc.net.OktaHttpClient;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Okta OIDC's native sign-in client (the Okta OIDC Android SDK is not served). It
 * trades a session token from the authentication API for tokens through the authorization-code
 * flow with PKCE: the authorize endpoint answers with a redirect that carries the code, and the
 * token endpoint trades the code for tokens. The tokens are kept in its session client.
 */
public class AuthClient {

    private final OIDCConfig config;
    private final OktaHttpClient httpClient;
    private final SessionClient sessionClient = new SessionClient();

    public AuthClient(OIDCConfig config, OktaHttpClient httpClient) {
        this.config = config;
        this.httpClient = httpClient;
    }

    public SessionClient getSessionClient() {
        return sessionClient;
    }

    /** Signs in with the session token; the tokens, or null on any failure. */
    public Tokens signIn(String sessionToken) {
        // Runs on the calling thread and drops the cause of every failure, giving only null,
        // whereas the SDK reports sign-in errors to its caller.
        try {
            String verifier = randomString();
            String challenge = base64Url(MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII)));
            Uri authorize = Uri.parse(config.getIssuer() + "/v1/authorize").buildUpon()
                    .appendQueryParameter("client_id", config.getClientId())
                    .appendQueryParameter("response_type", "code")
                    .appendQueryParameter("scope", String.join(" ", config.getScopes()))
                    .appendQueryParameter("redirect_uri", config.getRedirectUri())
                    .appendQueryParameter("state", randomString())
                    .appendQueryParameter("nonce", randomString())
                    .appendQueryParameter("code_challenge", challenge)
                    .appendQueryParameter("code_challenge_method", "S256")
                    .appendQueryParameter("prompt", "none")
                    .appendQueryParameter("sessionToken", sessionToken)
                    .build();
            String code;
            try {
                httpClient.connect(authorize, new ConnectionParameters(ConnectionParameters.RequestMethod.GET, null, null));
                String location = httpClient.getHeader("Location");
                code = location == null ? null : Uri.parse(location).getQueryParameter("code");
            } finally {
                httpClient.cleanUp();
            }
            if (code == null) {
                return null;
            }

            Map<String, String> form = new HashMap<>();
            form.put("grant_type", "authorization_code");
            form.put("code", code);
            form.put("redirect_uri", config.getRedirectUri());
            form.put("client_id", config.getClientId());
            form.put("code_verifier", verifier);
            Map<String, String> headers = new HashMap<>();
            headers.put("Content-Type", "application/x-www-form-urlencoded");
            JSONObject json;
            try {
                InputStream in = httpClient.connect(Uri.parse(config.getIssuer() + "/v1/token"),
                        new ConnectionParameters(ConnectionParameters.RequestMethod.POST, headers, form));
                if (httpClient.getResponseCode() != 200 || in == null) {
                    return null;
                }
                json = new JSONObject(read(in));
            } finally {
                httpClient.cleanUp();
            }
            Tokens tokens = new Tokens(json.optString("access_token", null), json.optString("id_token", null),
                    json.optString("refresh_token", null), json.optInt("expires_in", 0));
            sessionClient.setTokens(tokens);
            return tokens;
        } catch (Exception e) {
            return null;
        }
    }

    /** Ends the local session; the callback, if any, gets the count of cleared sessions. */
    public void signOut(RequestCallback<Integer, Exception> callback) {
        sessionClient.clear();
        if (callback != null) {
            callback.onSuccess(1);
        }
    }

    private static String randomString() {
        byte[] bytes = new byte[32];
        new SecureRandom().nextBytes(bytes);
        return base64Url(bytes);
    }

    private static String base64Url(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
