/*
 * Stand-in for the card tokenising SDK's gateway (com.selmezo.inappsdk, InAppSDKApiClient's
 * transaction processor): POST <gateway URL> with the SOAP encryption envelope the SDK builds.
 * It does the gateway's work on what it receives: the security header's user must be the
 * request's merchant and carry a password digest (the merchant's message signature); the card
 * must pass the Luhn check and not be expired. A good card is ACCEPTed (reason 100) with its
 * encrypted payment data (here the card fields sealed with a per-server key, AES/GCM, Base64);
 * otherwise REJECT with the gateway's reason code (102 missing or bad field, 202 expired card,
 * 231 invalid account number). Point the SDK at it through its endpoint setting:
 * InAppSDKApiClient.Environment.ENV_TEST.setGatewayUrl(stub.gatewayUrl()).
 * It also stands in for the merchant's two payment services around the SDK (the app's
 * CyberSourcePaymentTokenAPI): the payment service's POST <paymentServicePath()>/generatesignature
 * (HMAC-signed as HmacSigner writes it, x-api-key) signs a transaction id for the merchant and
 * hands out a one-time uuid; the merchant service's POST
 * <merchantServicePath()>/transaction/payment/ecom/token/<reference> (HMAC-signed, cost-centre
 * form) takes the SDK's encrypted payment data with that uuid, opens it and stores a subscription
 * (the card's token) against the billing email. Point the app at them through Config's
 * atg_payment_service_api_* and cyber_source_merchant_service_* keys.
 */
package stubs.sdk;

import stubs.StubServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import stubs.HmacCheck;

public final class CardGatewayStub {

    public static final String PATH = "/commerce/1.x/transactionProcessor";

    /** One answered request: merchant, reference code, decision and reason code. */
    public static final class Decision {
        public final String merchantId;
        public final String merchantReferenceCode;
        public final String decision;
        public final String reasonCode;

        Decision(String merchantId, String merchantReferenceCode, String decision, String reasonCode) {
            this.merchantId = merchantId;
            this.merchantReferenceCode = merchantReferenceCode;
            this.decision = decision;
            this.reasonCode = reasonCode;
        }
    }

    /** A card token (subscription) the merchant service stored. */
    public static final class Subscription {
        public final String id, merchantReferenceCode, card, email, hash;

        Subscription(String id, String merchantReferenceCode, String card, String email, String hash) {
            this.id = id; this.merchantReferenceCode = merchantReferenceCode; this.card = card; this.email = email; this.hash = hash;
        }
    }

    public static final String MERCHANT_ID = "merchant-7";
    public static final String API_KEY = "payment-api-key", PAYMENT_HMAC_KEY = "payment-hmac", MERCHANT_HMAC_KEY = "merchant-hmac";

    private final Map<String, String> uuids = new HashMap<>();
    private final Map<String, Subscription> subscriptions = new HashMap<>();
    private final byte[] merchantSecret = new byte[32];

    private final StubServer server = new StubServer("card-gateway");
    private final List<Decision> decisions = new ArrayList<>();
    private final SecretKey key;
    private final SecureRandom random = new SecureRandom();
    private int requestCount;

    public CardGatewayStub() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        key = generator.generateKey();
        server.handle(PATH, this::process);
        server.handle("/payment/generatesignature", this::signature);
        server.handle("/cybersource/v2/transaction/payment/ecom/token/", this::token);
        random.nextBytes(merchantSecret);
    }

    public String paymentServicePath() {
        return server.getBaseUrl() + "/payment";
    }

    /** The app puts its API version in (v1 here, v2 when it asks for tokens). */
    public String merchantServicePath() {
        return server.getBaseUrl() + "/cybersource/v1";
    }

    public synchronized Subscription subscription(String id) {
        return subscriptions.get(id);
    }

    private void signature(StubServer.Request request) throws Exception {
        if (!HmacCheck.isSigned(request, PAYMENT_HMAC_KEY, false) || !API_KEY.equals(request.header("x-api-key"))) {
            request.status(401);
            return;
        }
        String reference = field(JsonParser.parseString(request.bodyString()).getAsJsonObject(), "transactionId");
        if (reference == null) {
            request.json(400, "{\"error\":\"missing transactionId\"}");
            return;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(merchantSecret, "HmacSHA256"));
        String uuid = UUID.randomUUID().toString();
        synchronized (this) {
            uuids.put(reference, uuid);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("signature", Base64.getEncoder().encodeToString(mac.doFinal(reference.getBytes(StandardCharsets.UTF_8))));
        answer.addProperty("merchant_id", MERCHANT_ID);
        answer.addProperty("uuid", uuid);
        request.json(200, answer.toString());
    }

    private void token(StubServer.Request request) throws Exception {
        if (!HmacCheck.isSigned(request, MERCHANT_HMAC_KEY, true)) {
            request.status(401);
            return;
        }
        String reference = request.path().substring(request.path().lastIndexOf('/') + 1);
        JsonObject body = JsonParser.parseString(request.bodyString()).getAsJsonObject();
        String uuid;
        synchronized (this) {
            uuid = uuids.remove(reference);
        }
        if (uuid == null || !uuid.equals(field(body, "uuid")) || !MERCHANT_ID.equals(field(body, "merchant_id"))
            || !reference.equals(field(body, "merchantReferenceCode"))) {
            request.json(400, "{\"error\":\"not signed for this transaction\"}");
            return;
        }
        JsonObject cybersource = new JsonObject();
        String card;
        try {
            card = open(field(body, "encryptedPayment_data")).split("\\|")[0];
        } catch (Exception e) {
            card = null;
        }
        JsonObject attributes = new JsonObject();
        if (card == null || field(body, "billTo_street1") == null || field(body, "purchaseTotals_currency") == null) {
            cybersource.addProperty("decision", "REJECT");
            cybersource.addProperty("reasonCode", "102");
        } else {
            String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
            String hash = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256")
                .digest((id + "|" + reference).getBytes(StandardCharsets.UTF_8)));
            synchronized (this) {
                subscriptions.put(id, new Subscription(id, reference, card.substring(card.length() - 4), field(body, "billTo_email"), hash));
            }
            cybersource.addProperty("decision", "ACCEPT");
            cybersource.addProperty("reasonCode", "100");
            cybersource.addProperty("requestToken", UUID.randomUUID().toString());
            cybersource.addProperty("paySubscriptionCreateReply_subscriptionID", id);
            attributes.addProperty("hash", hash);
        }
        attributes.add("cybersource", cybersource);
        JsonObject data = new JsonObject();
        data.add("attributes", attributes);
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        request.json(200, answer.toString());
    }

    private static String field(JsonObject o, String name) {
        return o.has(name) && !o.get(name).isJsonNull() ? o.get(name).getAsString() : null;
    }

    public CardGatewayStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    public String gatewayUrl() {
        return server.getBaseUrl() + PATH;
    }

    public synchronized List<Decision> decisions() {
        return Collections.unmodifiableList(new ArrayList<>(decisions));
    }

    /** The card fields sealed in encrypted payment data this gateway issued ("number|month|year"). */
    public String open(String encryptedPaymentData) throws Exception {
        byte[] sealed = Base64.getDecoder().decode(encryptedPaymentData);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, sealed, 0, 12));
        return new String(cipher.doFinal(sealed, 12, sealed.length - 12), StandardCharsets.UTF_8);
    }

    private void process(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method())) {
            request.status(405);
            return;
        }
        String xml = request.bodyString();
        String user = element(xml, "Username");
        String password = element(xml, "Password");
        String merchant = element(xml, "merchantID");
        String reference = element(xml, "merchantReferenceCode");
        String number = element(xml, "accountNumber");
        String month = element(xml, "expirationMonth");
        String year = element(xml, "expirationYear");
        // Any non-empty password is accepted here, and the username only has to match the merchant
        // ID; the real gateway checks the password digest against the merchant's credentials, so a
        // wrong signature it would refuse still gets through this stub.
        if (user == null || merchant == null || !user.equals(merchant) || password == null || password.isEmpty()) {
            // the security header does not authenticate this merchant
            request.status(401);
            return;
        }
        String decision = "REJECT";
        String reason;
        String data = null;
        if (reference == null || number == null || month == null || year == null
            || !month.matches("0[1-9]|1[0-2]") || !year.matches("\\d{4}")) {
            reason = "102";
        } else if (!luhn(number)) {
            reason = "231";
        } else if (YearMonth.of(Integer.parseInt(year), Integer.parseInt(month)).isBefore(YearMonth.now())) {
            reason = "202";
        } else {
            decision = "ACCEPT";
            reason = "100";
            data = seal(number + "|" + month + "|" + year);
        }
        String requestId;
        synchronized (this) {
            decisions.add(new Decision(merchant, reference, decision, reason));
            requestId = String.format("%022d", ++requestCount);
        }
        StringBuilder reply = new StringBuilder()
            .append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
            .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>")
            .append("<c:replyMessage xmlns:c=\"urn:schemas-inappsdk:transaction-data\">")
            .append("<c:merchantReferenceCode>").append(reference == null ? "" : reference).append("</c:merchantReferenceCode>")
            .append("<c:requestID>").append(requestId).append("</c:requestID>")
            .append("<c:decision>").append(decision).append("</c:decision>")
            .append("<c:reasonCode>").append(reason).append("</c:reasonCode>");
        if (data != null) {
            reply.append("<c:encryptPaymentDataReply><c:reasonCode>100</c:reasonCode><c:data>")
                .append(data).append("</c:data></c:encryptPaymentDataReply>");
        }
        reply.append("</c:replyMessage></soap:Body></soap:Envelope>");
        request.bytes(200, "text/xml; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
    }

    private String seal(String text) throws Exception {
        byte[] iv = new byte[12];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        byte[] out = new byte[iv.length + sealed.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** The text of the first element with this local name, whatever its prefix or attributes. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)</(?:\\w+:)?" + name + ">").matcher(xml);
        if (!m.find()) {
            return null;
        }
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
    }
}
