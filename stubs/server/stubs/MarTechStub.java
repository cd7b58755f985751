/*
 * Stand-in for the app's marketing subscriber service (network/marTechAPI/MarTechAuthority):
 * POST <MarTech API path>/comms/getsubscriberid with x-apikey and a JSON body {sourceSystem,
 * businessUnit, matchType: hashedEmailAddress, matchId: <SHA-256 of the trimmed, lower-cased e-mail
 * address, upper-case hex>}. Answers 200 {subscriberKey} for a known subscriber and 204 with no body
 * for an unknown one; a wrong key gets 401, a body without matchType hashedEmailAddress and a
 * matchId 400.
 *
 * Data: stubs/data/martech_subscribers.json (on the class path under stubs/); runs add subscribers
 * with addSubscriber.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Seeds the subscriber map from martech_subscribers.json in the constructor, keying each entry by
 * hash(email), so lookups compare against the same upper-case hex the app sends; the incoming
 * matchId is upper-cased too, so lower-case hex still matches. Each request passes through answer
 * under the instance lock: method and path (404), x-apikey (401), body shape (400), then 204 or
 * 200, and the status is logged.
 */
public class MarTechStub {

    public static final String DEFAULT_KEY = "martech-stand-in-key";
    public static final String PREFIX = "/martech";

    private final StubServer server = new StubServer("martech");
    private final String key;
    /** Subscriber key per e-mail hash. */
    private final Map<String, String> subscribers = new HashMap<>();
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public MarTechStub() throws Exception {
        this(DEFAULT_KEY);
    }

    public MarTechStub(String key) throws Exception {
        this.key = key;
        JsonObject seed = JsonParser.parseString(StubServer.readResourceString("martech_subscribers.json")).getAsJsonObject();
        for (Map.Entry<String, JsonElement> subscriber : seed.getAsJsonObject("subscribers").entrySet()) {
            addSubscriber(subscriber.getKey(), subscriber.getValue().getAsString());
        }
        server.handle(PREFIX + "/comms/getsubscriberid", this::subscriberId);
    }

    public MarTechStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The app's MarTech API path. */
    public String getApiPath() {
        return server.getBaseUrl() + PREFIX;
    }

    public synchronized void addSubscriber(String email, String subscriberKey) throws Exception {
        subscribers.put(hash(email), subscriberKey);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    /** What the app sends as matchId for an e-mail address. */
    public static String hash(String email) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(email.trim().toLowerCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8));
        return HexFormat.of().withUpperCase().formatHex(digest);
    }

    private synchronized void subscriberId(StubServer.Request request) throws Exception {
        int status = answer(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answer(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method()) || !request.path().equals(PREFIX + "/comms/getsubscriberid")) {
            request.status(404);
            return 404;
        }
        if (!key.equals(request.header("x-apikey"))) {
            request.status(401);
            return 401;
        }
        String matchId;
        try {
            JsonObject body = JsonParser.parseString(request.bodyString()).getAsJsonObject();
            if (!"hashedEmailAddress".equals(body.get("matchType").getAsString())) {
                throw new IllegalArgumentException("matchType");
            }
            matchId = body.get("matchId").getAsString();
        } catch (RuntimeException e) {
            request.text(400, "Expected {matchType: hashedEmailAddress, matchId}");
            return 400;
        }
        String subscriberKey = subscribers.get(matchId.toUpperCase(Locale.ROOT));
        if (subscriberKey == null) {
            request.status(204);
            return 204;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("subscriberKey", subscriberKey);
        request.json(200, answer.toString());
        return 200;
    }
}
