/*
 * Stand-in for the app's NGC cart service (network/ngcapi, NGCGetCartAPI, reached when Config's NGC
 * switch is on): carts kept in memory per owner, the session token the app sends in the "token"
 * header (no token: the guest).
 *
 * - GET <NGC API path>/carts?locale=&sl=&included=<relationships>&filter=cartType: the owner's carts,
 *   {data: [cart], included: []}; 404 with a JSON:API error when the owner has none.
 * - POST <NGC API path>/carts?locale=&sl=&included=<relationships> with a JSON:API document
 *   {data: {type: carts, attributes: {cartType, ...}}}: creates the owner's cart of that type (or
 *   gives back the one that exists), 201 {data: cart, included: []}; a body without data.type
 *   "carts" gets 400.
 *
 * A cart: {type: carts, id, attributes: {cartType, channel: app, state: active, createdAt,
 * lastModifiedAt (yyyy-MM-dd'T'HH:mm:ss.SSS), version, totalQuantity: 0, cartTotal: {currencyCode of
 * the locale's country, total: 0, subtotal: 0}}}. Requests carry x-apikey and x-Authorization
 * "HMAC <lower-case hex of HMAC-SHA256(key, body)>", as the app's ATGAuthority.applyNgcHeaders
 * writes them; a wrong key or signature gets 401.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class NgcCartStub {

    public static final String DEFAULT_API_KEY = "ngc-stand-in-api-key";
    public static final String DEFAULT_HMAC_KEY = "ngc-stand-in-hmac-key";
    public static final String PREFIX = "/ngc";
    private static final String GUEST = "";

    private final StubServer server = new StubServer("ngc");
    private final String apiKey;
    private final String hmacKey;
    /** Carts per owner token, by cart type. */
    private final Map<String, Map<String, JsonObject>> carts = new LinkedHashMap<>();
    private int cartCount;
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public NgcCartStub() {
        this(DEFAULT_API_KEY, DEFAULT_HMAC_KEY);
    }

    public NgcCartStub(String apiKey, String hmacKey) {
        this.apiKey = apiKey;
        this.hmacKey = hmacKey;
        server.handle(PREFIX + "/carts", this::carts);
    }

    public NgcCartStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The app's NGC API path. */
    public String getApiPath() {
        return server.getBaseUrl() + PREFIX;
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** The carts of an owner token (null: the guest), by cart type. */
    public synchronized Map<String, JsonObject> getCarts(String token) {
        return new LinkedHashMap<>(carts.getOrDefault(token == null ? GUEST : token, Map.of()));
    }

    private synchronized void carts(StubServer.Request request) throws Exception {
        int status = answer(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answer(StubServer.Request request) throws Exception {
        if (!request.path().equals(PREFIX + "/carts") || !("GET".equals(request.method()) || "POST".equals(request.method()))) {
            request.status(404);
            return 404;
        }
        if (!apiKey.equals(request.header("x-apikey")) || !isSigned(request)) {
            return error(request, 401, "Unauthorized", "Missing or wrong API key or signature.");
        }
        String token = request.header("token");
        String owner = token == null ? GUEST : token;
        Map<String, JsonObject> ownCarts = carts.computeIfAbsent(owner, key -> new LinkedHashMap<>());

        if ("GET".equals(request.method())) {
            if (ownCarts.isEmpty()) {
                return error(request, 404, "Not Found", "No cart for this session.");
            }
            JsonArray data = new JsonArray();
            for (JsonObject cart : ownCarts.values()) {
                data.add(cart);
            }
            return document(request, 200, data);
        }

        String cartType;
        try {
            JsonObject data = JsonParser.parseString(request.bodyString()).getAsJsonObject().getAsJsonObject("data");
            if (!"carts".equals(data.get("type").getAsString())) {
                throw new IllegalArgumentException("type");
            }
            JsonObject attributes = data.getAsJsonObject("attributes");
            cartType = attributes != null && attributes.has("cartType") && !attributes.get("cartType").isJsonNull()
                    ? attributes.get("cartType").getAsString() : "default";
        } catch (RuntimeException e) {
            return error(request, 400, "Bad Request", "Expected a document with data of type carts.");
        }
        JsonObject cart = ownCarts.get(cartType);
        if (cart == null) {
            cart = newCart(cartType, request.query("locale"));
            ownCarts.put(cartType, cart);
        }
        return document(request, 201, cart);
    }

    private JsonObject newCart(String cartType, String locale) {
        String now = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).format(new Date());
        String country = locale != null && locale.contains("_") ? locale.substring(locale.indexOf('_') + 1) : "US";
        JsonObject total = new JsonObject();
        total.addProperty("currencyCode", "CA".equalsIgnoreCase(country) ? "CAD" : "USD");
        total.addProperty("total", 0.0);
        total.addProperty("subtotal", 0.0);
        JsonObject attributes = new JsonObject();
        attributes.addProperty("cartType", cartType);
        attributes.addProperty("channel", "app");
        attributes.addProperty("state", "active");
        attributes.addProperty("createdAt", now);
        attributes.addProperty("lastModifiedAt", now);
        attributes.addProperty("version", 1);
        attributes.addProperty("totalQuantity", 0);
        attributes.add("cartTotal", total);
        JsonObject cart = new JsonObject();
        cart.addProperty("type", "carts");
        cart.addProperty("id", String.format("cart-%06d", ++cartCount));
        cart.add("attributes", attributes);
        return cart;
    }

    /** x-Authorization: "HMAC " and the lower-case hex HMAC-SHA256 of the body (empty for a GET). */
    private boolean isSigned(StubServer.Request request) throws Exception {
        String authorization = request.header("x-Authorization");
        if (authorization == null || !authorization.startsWith("HMAC ")) {
            return false;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(hmacKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = HexFormat.of().formatHex(mac.doFinal(request.body()));
        return expected.equals(authorization.substring("HMAC ".length()).trim());
    }

    private static int document(StubServer.Request request, int status, com.google.gson.JsonElement data) throws Exception {
        JsonObject document = new JsonObject();
        document.add("data", data);
        document.add("included", new JsonArray());
        request.bytes(status, "application/vnd.api+json", document.toString().getBytes(StandardCharsets.UTF_8));
        return status;
    }

    private static int error(StubServer.Request request, int status, String title, String detail) throws Exception {
        JsonObject error = new JsonObject();
        error.addProperty("status", String.valueOf(status));
        error.addProperty("title", title);
        error.addProperty("detail", detail);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject document = new JsonObject();
        document.add("errors", errors);
        request.bytes(status, "application/vnd.api+json", document.toString().getBytes(StandardCharsets.UTF_8));
        return status;
    }
}
