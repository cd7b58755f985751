/*
 * Stand-in for the Braintree gateway that the served Braintree library (com.braintreepayments.api,
 * v4) calls for PayPal: the client token names this server as its configUrl, and it answers the
 * library's few calls, each checking the client token's authorizationFingerprint:
 * - GET  <merchant>/v1/configuration: the merchant's configuration, PayPal enabled, clientApiUrl here.
 * - POST <merchant>/v1/paypal_hermes/create_payment_resource: a PayPal payment of the amount and
 *   currency asked, answering its approval page's address (redirectUrl, token EC-n).
 * - POST <merchant>/v1/payment_methods/paypal_accounts: the approved payment (the browser's return
 *   address carries its token) tokenised into a nonce with the payer's details.
 * The payer's approval on PayPal's page is the test's part (approve), played as the user's browser.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

public class BraintreeGatewayStub {

    private final StubServer server = new StubServer("braintree-gateway");
    private static final String MERCHANT = "/merchants/stand-in-merchant/client_api";
    /** Payment resources by token (EC-n): the create request's body, with "payer" once approved. */
    public final Map<String, JsonObject> payments = new LinkedHashMap<>();
    /** Nonces issued, each with the payment token it was made from. */
    public final Map<String, String> nonces = new LinkedHashMap<>();
    private final Map<String, Boolean> fingerprints = new LinkedHashMap<>();
    private int next;

    public BraintreeGatewayStub() {
        server.handle(MERCHANT + "/v1/configuration", this::configuration);
        server.handle(MERCHANT + "/v1/paypal_hermes/create_payment_resource", this::createPayment);
        server.handle(MERCHANT + "/v1/payment_methods/paypal_accounts", this::tokenize);
    }

    public BraintreeGatewayStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** A new client token (base64 JSON) whose configUrl is this server. */
    public synchronized String clientToken() {
        String fingerprint = "fingerprint-" + (++next);
        fingerprints.put(fingerprint, true);
        JsonObject token = new JsonObject();
        token.addProperty("version", 2);
        token.addProperty("authorizationFingerprint", fingerprint);
        token.addProperty("configUrl", server.getBaseUrl() + MERCHANT + "/v1/configuration");
        return Base64.getEncoder().encodeToString(token.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The payer approves the payment on PayPal's page: answers the address the browser returns to
     * (the request's return_url with the payment's token and the payer's id).
     */
    public synchronized String approve(String token, JsonObject payer) {
        JsonObject payment = payments.get(token);
        payment.add("payer", payer);
        return payment.get("return_url").getAsString() + "?token=" + token + "&PayerID=" + payer.get("payerId").getAsString();
    }

    /** The client token's fingerprint, in the query of a GET and in the JSON body of a POST. */
    private boolean authorized(StubServer.Request r, JsonObject body) {
        String fingerprint = body == null ? r.query("authorizationFingerprint")
                : body.has("authorizationFingerprint") ? body.get("authorizationFingerprint").getAsString() : null;
        return fingerprint != null && fingerprints.containsKey(fingerprint);
    }

    private synchronized void configuration(StubServer.Request r) throws Exception {
        if (!authorized(r, null)) { r.status(401); return; }
        // The configuration holds only these few fields, while Braintree's real configuration
        // carries many more, such as asset and analytics addresses.
        JsonObject paypal = new JsonObject();
        paypal.addProperty("displayName", "Shop");
        paypal.addProperty("clientId", "stand-in-client");
        paypal.addProperty("environment", "offline");
        paypal.addProperty("currencyIsoCode", "USD");
        JsonObject config = new JsonObject();
        config.addProperty("clientApiUrl", server.getBaseUrl() + MERCHANT);
        config.addProperty("environment", "development");
        config.addProperty("merchantId", "stand-in-merchant");
        config.addProperty("paypalEnabled", true);
        config.add("paypal", paypal);
        r.json(200, config.toString());
    }

    private synchronized void createPayment(StubServer.Request r) throws Exception {
        JsonObject body = JsonParser.parseString(r.bodyString()).getAsJsonObject();
        if (!authorized(r, body)) { r.status(401); return; }
        if (!body.has("amount") || !body.has("currency_iso_code") || !body.has("return_url")) {
            r.json(422, "{\"error\":{\"message\":\"amount, currency_iso_code and return_url required\"}}");
            return;
        }
        String token = "EC-" + (++next);
        payments.put(token, body);
        JsonObject resource = new JsonObject();
        resource.addProperty("redirectUrl", server.getBaseUrl() + "/checkoutnow?token=" + token);
        JsonObject answer = new JsonObject();
        answer.add("paymentResource", resource);
        r.json(201, answer.toString());
    }

    private synchronized void tokenize(StubServer.Request r) throws Exception {
        JsonObject body = JsonParser.parseString(r.bodyString()).getAsJsonObject();
        if (!authorized(r, body)) { r.status(401); return; }
        String webUrl = body.getAsJsonObject("paypalAccount").getAsJsonObject("response").get("webURL").getAsString();
        String token = null;
        for (String pair : URI.create(webUrl).getQuery().split("&")) if (pair.startsWith("token=")) token = pair.substring(6);
        JsonObject payment = token == null ? null : payments.get(token);
        if (payment == null || !payment.has("payer")) {
            r.json(422, "{\"error\":{\"message\":\"The payment was not approved\"}}");
            return;
        }
        // Nonces here come from the same running counter as fingerprints and payment tokens, while
        // Braintree issues random identifiers.
        String nonce = "paypal-nonce-" + (++next);
        nonces.put(nonce, token);
        JsonObject payer = payment.getAsJsonObject("payer");
        JsonObject details = new JsonObject();
        details.addProperty("email", payer.get("email").getAsString());
        details.add("payerInfo", payer);
        JsonObject account = new JsonObject();
        account.addProperty("type", "PayPalAccount");
        account.addProperty("nonce", nonce);
        account.addProperty("description", "PayPal");
        account.add("details", details);
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        JsonObject answer = new JsonObject();
        answer.add("paypalAccounts", accounts);
        r.json(201, answer.toString());
    }
}
