/*
 * Stand-in for the payment processors' proxies the app calls around checkout, each signed with the
 * HMAC the app's HmacSigner writes and carrying its x-api-key:
 * - Klarna proxy (network/klarna/KlarnaTokenAPI): POST <klarna>/token with the bag as Klarna session
 *   data (order_amount, order_lines); opens a payment session and answers its client_token.
 * - Afterpay proxy (ATGCheckoutFinalizeAPI): POST <afterpay>/token with the order's amount and the
 *   merchant's confirm and cancel URLs; answers 201 with a checkout token, its expiry and the
 *   redirectCheckoutUrl of the web checkout.
 * - Braintree (network/atgapi/api/ATGBraintreeAPI): GET <braintree>/token?locale= answers a client token
 *   of the gateway stand-in (BraintreeGatewayStub), started and stopped with this one.
 * Every token handed out is kept with what it was issued for; a wrong key or signature gets 401,
 * a body without an amount 400.
 */
package stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class PaymentProxyStub {

    public static final String KEY = "payment-proxy-stand-in-key";
    public static final String HMAC_KEY = "payment-proxy-stand-in-hmac";

    private final StubServer server = new StubServer("payment-proxy");
    /** Every token issued ("klarna", "afterpay", "braintree" and its value) with the request body it was issued for. */
    public final Map<String, JsonObject> issued = new LinkedHashMap<>();
    public final List<String> log = new ArrayList<>();
    private int next;
    public final BraintreeGatewayStub braintree = new BraintreeGatewayStub();

    public PaymentProxyStub() {
        server.handle("/klarna/token", r -> token(r, "klarna"));
        server.handle("/afterpay/token", r -> token(r, "afterpay"));
        server.handle("/braintree/token", r -> token(r, "braintree"));
    }

    public PaymentProxyStub start() throws Exception {
        server.start();
        braintree.start();
        return this;
    }

    public void stop() {
        server.stop();
        braintree.stop();
    }

    public String klarnaPath() { return server.getBaseUrl() + "/klarna"; }

    public String afterpayPath() { return server.getBaseUrl() + "/afterpay"; }

    public String braintreePath() { return server.getBaseUrl() + "/braintree"; }

    /** The last token issued by the processor, or null. */
    public synchronized String lastToken(String processor) {
        String last = null;
        for (String k : issued.keySet()) if (k.startsWith(processor + ":")) last = k.substring(processor.length() + 1);
        return last;
    }

    private synchronized void token(StubServer.Request r, String processor) throws Exception {
        log.add(r.method() + " " + r.path());
        if (!(processor.equals("braintree") ? "GET" : "POST").equals(r.method()) || !KEY.equals(r.header("x-api-key")) || !HmacCheck.isSigned(r, HMAC_KEY, false)) {
            r.status(401);
            return;
        }
        JsonObject body = r.body().length == 0 ? new JsonObject() : JsonParser.parseString(r.bodyString()).getAsJsonObject();
        String token = processor + "-" + (++next);
        JsonObject answer = new JsonObject();
        switch (processor) {
            case "klarna":
                if (!body.has("order_amount") || !body.has("order_lines")) { r.text(400, "order_amount and order_lines required"); return; }
                answer.addProperty("session_id", "session-" + next);
                answer.addProperty("client_token", token);
                break;
            case "afterpay":
                if (!body.has("amount") || !body.has("merchant")) { r.text(400, "amount and merchant required"); return; }
                SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                iso.setTimeZone(TimeZone.getTimeZone("UTC"));
                answer.addProperty("token", token);
                answer.addProperty("expires", iso.format(new Date(System.currentTimeMillis() + 3_600_000)));
                answer.addProperty("redirectCheckoutUrl", server.getBaseUrl() + "/afterpay/checkout?token=" + token);
                break;
            default:
                token = braintree.clientToken();
                answer.addProperty("token", token);
        }
        issued.put(processor + ":" + token, body);
        r.json("afterpay".equals(processor) ? 201 : 200, answer.toString());
    }
}
