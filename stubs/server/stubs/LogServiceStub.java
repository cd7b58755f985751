/*
 * Stand-in for the app's remote log service proxy (network/logService/LogServiceAuthority):
 * POST <log service proxy path>/log with a JSON body {logEvents: [{message, asctime, levelname, app,
 * ...}]}, signed with the HMAC the app's HmacSigner writes (x-Authorization, x-Date). Keeps every
 * event it is sent, in order, and answers 200 with the number kept; a body without a logEvents list
 * gets 400, a bad signature 401.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers one handler on a StubServer, and each request goes through answer, which checks method
 * and path (404), the signature via HmacCheck (401) and the body (400); receive then logs the
 * status under the instance lock, and events are only added once the whole list parses.
 */
public class LogServiceStub {

    public static final String DEFAULT_KEY = "log-service-stand-in-key";
    public static final String PREFIX = "/log-service";

    private final StubServer server = new StubServer("log-service");
    private final String key;
    private final List<JsonObject> events = new ArrayList<>();
    /** Every request the stand-in answered, "<method> <path and query> -> <status>", in order. */
    private final List<String> log = new ArrayList<>();

    public LogServiceStub() {
        this(DEFAULT_KEY);
    }

    public LogServiceStub(String key) {
        this.key = key;
        server.handle(PREFIX + "/log", this::receive);
    }

    public LogServiceStub start() throws Exception {
        server.start();
        return this;
    }

    public void stop() {
        server.stop();
    }

    /** The app's log service proxy path. */
    public String getApiPath() {
        return server.getBaseUrl() + PREFIX;
    }

    /** The events received so far, in order. */
    public synchronized List<JsonObject> getEvents() {
        return new ArrayList<>(events);
    }

    public synchronized List<String> getLog() {
        return new ArrayList<>(log);
    }

    private synchronized void receive(StubServer.Request request) throws Exception {
        int status = answer(request);
        log.add(request.method() + " " + request.rawPathAndQuery() + " -> " + status);
    }

    private int answer(StubServer.Request request) throws Exception {
        if (!"POST".equals(request.method()) || !request.path().equals(PREFIX + "/log")) {
            request.status(404);
            return 404;
        }
        if (!HmacCheck.isSigned(request, key, true)) {
            request.status(401);
            return 401;
        }
        List<JsonObject> received = new ArrayList<>();
        try {
            for (JsonElement event : JsonParser.parseString(request.bodyString()).getAsJsonObject().getAsJsonArray("logEvents")) {
                received.add(event.getAsJsonObject());
            }
        } catch (RuntimeException e) {
            request.text(400, "Expected {\"logEvents\": [...]}");
            return 400;
        }
        events.addAll(received);
        JsonObject answer = new JsonObject();
        answer.addProperty("received", received.size());
        request.json(200, answer.toString());
        return 200;
    }
}
