/*
 * Stand-in for the Okta org the app signs in with (service/OktaService, the okta-authn SDK and the
 * OIDC client stand-in): the authentication API POST /api/v1/authn checks user name and password and
 * answers a one-time session token; GET /oauth2/default/v1/authorize trades it (prompt=none, PKCE)
 * for a code sent back to the redirect URI; POST /oauth2/default/v1/token trades code and verifier
 * for an access token. The commerce stand-in asks it whose an access token is (userOf).
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class OktaStub {

    public static final String CLIENT_ID = "okta-stand-in-client";

    private static OktaStub running;
    private final StubServer server = new StubServer("okta");
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> sessionTokens = new HashMap<>();
    /** code to {user, code challenge, redirect uri}. */
    private final Map<String, String[]> codes = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();

    public OktaStub() {
        server.handle("/api/v1/authn", this::authn);
        server.handle("/oauth2/default/v1/authorize", this::authorize);
        server.handle("/oauth2/default/v1/token", this::token);
    }

    public OktaStub start() throws Exception {
        server.start();
        running = this;
        return this;
    }

    public void stop() {
        server.stop();
        if (running == this) running = null;
    }

    public String orgUrl() {
        return server.getBaseUrl();
    }

    public synchronized void addUser(String login, String password) {
        passwords.put(login.toLowerCase(), password);
    }

    /** The user an access token of the running stand-in was issued to, or null. */
    public static String userOf(String accessToken) {
        OktaStub okta = running;
        if (okta == null || accessToken == null) return null;
        synchronized (okta) {
            return okta.accessTokens.get(accessToken);
        }
    }

    private synchronized void authn(StubServer.Request r) throws Exception {
        JsonObject body = JsonParser.parseString(r.bodyString()).getAsJsonObject();
        String login = body.has("username") ? body.get("username").getAsString().toLowerCase() : null;
        String password = body.has("password") ? body.get("password").getAsString() : null;
        if (login == null || password == null || !password.equals(passwords.get(login))) {
            r.json(401, "{\"errorCode\":\"E0000004\",\"errorSummary\":\"Authentication failed\",\"errorCauses\":[]}");
            return;
        }
        String sessionToken = UUID.randomUUID().toString();
        sessionTokens.put(sessionToken, login);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "SUCCESS");
        answer.addProperty("sessionToken", sessionToken);
        answer.addProperty("expiresAt", "2099-01-01T00:00:00.000Z");
        r.json(200, answer.toString());
    }

    private synchronized void authorize(StubServer.Request r) throws Exception {
        String user = sessionTokens.remove(r.query("sessionToken"));
        String redirect = r.query("redirect_uri");
        // Only the session token, client_id, redirect_uri and code_challenge are checked, while
        // Okta also requires response_type, state and an openid scope, and rejects unregistered
        // redirect URIs.
        if (user == null || !CLIENT_ID.equals(r.query("client_id")) || redirect == null || r.query("code_challenge") == null) {
            r.text(400, "invalid_request");
            return;
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[]{user, r.query("code_challenge"), redirect});
        r.redirect(302, redirect + "?code=" + code + "&state=" + r.query("state"));
    }

    private synchronized void token(StubServer.Request r) throws Exception {
        Map<String, String> form = r.form();
        String[] issued = codes.remove(form.get("code"));
        String verifier = form.get("code_verifier");
        // Okta also requires grant_type and client_id here; both are ignored, and the verifier is
        // always hashed as S256, whatever challenge method was named.
        if (issued == null || verifier == null || !issued[2].equals(form.get("redirect_uri"))
                || !issued[1].equals(Base64.getUrlEncoder().withoutPadding().encodeToString(
                        MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII))))) {
            r.json(400, "{\"error\":\"invalid_grant\"}");
            return;
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, issued[0]);
        JsonObject answer = new JsonObject();
        answer.addProperty("access_token", accessToken);
        answer.addProperty("token_type", "Bearer");
        answer.addProperty("expires_in", 3600);
        // A plain string stands in for the ID token, where Okta returns a signed JWT.
        answer.addProperty("id_token", "id-" + accessToken);
        r.json(200, answer.toString());
    }
}
