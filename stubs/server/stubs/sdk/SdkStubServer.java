/*
 * Stand-in for the servers of the bundled payment and messaging SDK (com.selviren.mobile.sdk):
 * the config file, the web assets (wrapper page, message bridge, wrapper init script), the
 * analytics event collector and the on-site messaging placements API. An in-process HTTP server
 * on 127.0.0.1 (free port) that does the real work: assets carry Last-Modified and answer 304 to
 * an If-Modified-Since that is not older; the config it serves points every URL of the SDK back at
 * this server; posted analytics events are kept; placements are built from the request.
 * Point the SDK at it through its endpoint setting:
 * KlarnaResourceEndpoint.ALTERNATIVE_1.configUrl = server.configUrl().
 */
package stubs.sdk;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class SdkStubServer {

    /** An analytics event as posted: its name, query parameters and JSON body. */
    public static final class PostedEvent {
        public final String name;
        public final Map<String, String> query;
        public final String body;

        PostedEvent(String name, Map<String, String> query, String body) {
            this.name = name; this.query = query; this.body = body;
        }
    }

    /** A served file: its content and when it last changed. */
    static final class Asset {
        final byte[] content;
        final String contentType;
        final Date lastModified;

        Asset(byte[] content, String contentType, Date lastModified) {
            this.content = content; this.contentType = contentType; this.lastModified = lastModified;
        }
    }

    private static final Map<String, String> ASSET_TYPES = new LinkedHashMap<>();
    static {
        ASSET_TYPES.put("index.html", "text/html; charset=utf-8");
        ASSET_TYPES.put("MessageBridge.js", "application/javascript; charset=utf-8");
        ASSET_TYPES.put("WrapperInitScript.js", "application/javascript; charset=utf-8");
    }

    private final Path bundledAssets;
    private final Map<String, Asset> assets = new HashMap<>();
    private final List<PostedEvent> events = new ArrayList<>();
    /** Per path prefix: the status to answer and how many more times. */
    private final Map<String, int[]> failures = new LinkedHashMap<>();
    private final Map<String, Integer> hits = new HashMap<>();
    private Date configLastModified = new Date(1_000L * (System.currentTimeMillis() / 1_000L));
    private HttpServer server;

    /** Serves the SDK's bundled web assets (src/main/assets) as the remote ones. */
    public SdkStubServer() {
        this(Paths.get("src", "main", "assets"));
    }

    public SdkStubServer(Path bundledAssets) {
        this.bundledAssets = bundledAssets;
    }

    // ---- set-up used by tests ------------------------------------------------------------------

    /** Replaces a web asset (index.html, MessageBridge.js, WrapperInitScript.js), now modified. */
    public synchronized void putAsset(String name, String content) {
        String type = ASSET_TYPES.containsKey(name) ? ASSET_TYPES.get(name) : "text/plain; charset=utf-8";
        // A changed file is newer than the copy it replaces, even within the same second.
        Date modified = now();
        Asset previous = assets.get(name);
        if (previous != null && !modified.after(previous.lastModified)) {
            modified = new Date(previous.lastModified.getTime() + 1_000L);
        }
        assets.put(name, new Asset(content.getBytes(StandardCharsets.UTF_8), type, modified));
    }

    /** Marks the config file as modified now. */
    public synchronized void touchConfig() {
        configLastModified = now();
    }

    /** Answers the next {@code times} requests whose path starts with {@code path} with {@code status}. */
    public synchronized void failNext(String path, int status, int times) {
        failures.put(path, new int[] {status, times});
    }

    public synchronized List<PostedEvent> events() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    /** How many requests reached {@code path} (for example "/assets/index.html"). */
    public synchronized int hits(String path) {
        Integer count = hits.get(path);
        return count == null ? 0 : count;
    }

    public SdkStubServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) server.stop(0);
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    /** The URL to give the SDK as its config URL. */
    public String configUrl() { return baseUrl() + "/config/config.json"; }

    // ---- requests ------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            synchronized (this) {
                hits.merge(path, 1, Integer::sum);
                Integer failure = nextFailure(path);
                if (failure != null) {
                    send(exchange, failure, "text/plain", new byte[0], null);
                    return;
                }
            }
            if (path.equals("/config/config.json")) {
                serveFile(exchange, config(), configLastModified);
            } else if (path.startsWith("/assets/")) {
                Asset asset = asset(path.substring("/assets/".length()));
                if (asset == null) send(exchange, 404, "text/plain", new byte[0], null);
                else serveFile(exchange, asset, asset.lastModified);
            } else if (path.startsWith("/analytics/")) {
                collectEvent(exchange, path);
            } else if (path.equals("/osm/v3/messaging")) {
                placement(exchange);
            } else if (path.equals("/osm/impression")) {
                send(exchange, 200, "text/plain", new byte[0], null);
            } else {
                send(exchange, 404, "text/plain", new byte[0], null);
            }
        } finally {
            exchange.close();
        }
    }

    private Integer nextFailure(String path) {
        for (Map.Entry<String, int[]> entry : failures.entrySet()) {
            int[] failure = entry.getValue();
            if (!path.startsWith(entry.getKey()) || failure[1] <= 0) continue;
            failure[1]--;
            return failure[0];
        }
        return null;
    }

    /** 304 when the client's copy is not older than the file, else the file. */
    private void serveFile(HttpExchange exchange, Asset asset, Date lastModified) throws IOException {
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        Date sinceDate = parseDate(since);
        if (sinceDate != null && !lastModified.after(sinceDate)) {
            send(exchange, 304, asset.contentType, null, lastModified);
            return;
        }
        send(exchange, 200, asset.contentType, asset.content, lastModified);
    }

    private synchronized Asset asset(String name) throws IOException {
        Asset asset = assets.get(name);
        if (asset != null) return asset;
        if (!ASSET_TYPES.containsKey(name)) return null;
        Path file = bundledAssets.resolve(name);
        if (!Files.exists(file)) return null;
        asset = new Asset(Files.readAllBytes(file), ASSET_TYPES.get(name), configLastModified);
        assets.put(name, asset);
        return asset;
    }

    /** The config file, every URL of it pointing at this server. */
    private synchronized Asset config() {
        String base = baseUrl();
        String json = "{\"meta\":{\"version\":\"stub-" + configLastModified.getTime() / 1000 + "\"},"
            + "\"configuration\":{"
            + "\"assets\":["
            + group("kpWrapper", base + "/assets/index.html") + ","
            + group("messageBridge", base + "/assets/MessageBridge.js") + ","
            + group("wrapperInitScript", base + "/assets/WrapperInitScript.js") + "],"
            + "\"apis\":[" + group("osmPlacement", base + "/osm/v3/messaging") + "],"
            + "\"analytics\":[" + group("evt-v1", base + "/analytics/v1/in-app") + "],"
            + "\"featureToggles\":{\"analytics\":{\"logLevel\":\"debug\"},\"isCardScanningEnabled\":false},"
            + "\"overrides\":[]}}";
        return new Asset(json.getBytes(StandardCharsets.UTF_8), "application/json", configLastModified);
    }

    private static String group(String name, String url) {
        StringBuilder urls = new StringBuilder();
        for (String alternative : new String[] {"alternative1", "alternative2"}) {
            for (String environment : new String[] {"production", "playground"}) {
                if (urls.length() > 0) urls.append(',');
                urls.append("{\"alternative\":\"").append(alternative).append("\",\"environment\":\"")
                    .append(environment).append("\",\"endpoint\":\"").append(url).append("\"}");
            }
        }
        return "{\"name\":\"" + name + "\",\"urls\":[" + urls + "]}";
    }

    private void collectEvent(HttpExchange exchange, String path) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, "text/plain", new byte[0], null);
            return;
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        synchronized (this) {
            events.add(new PostedEvent(name, query(exchange), body));
        }
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8), null);
    }

    /** A placement for the requested key and locale; 400 with an error body without a client id. */
    private void placement(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String clientId = query.get("client_id");
        String key = query.get("placement_key");
        if (clientId == null || clientId.isEmpty() || key == null || key.isEmpty()) {
            String error = "{\"error_code\":\"BAD_REQUEST\",\"error_message\":\"client_id and placement_key are required\"}";
            send(exchange, 400, "application/json", error.getBytes(StandardCharsets.UTF_8), null);
            return;
        }
        String amount = query.get("purchase_amount");
        String main = amount == null
            ? "Pay later in 3 instalments."
            : "Pay " + formatAmount(Long.parseLong(amount) / 3) + " now and the rest in 2 instalments.";
        String json = "{\"content\":{\"nodes\":["
            + node("TEXT", "TEXT_MAIN", main, null, null) + ","
            + node("TEXT", "TEXT_LEGAL", "Subject to approval.", null, null) + ","
            + node("ACTION", "ACTION_LEARN_MORE", null, "Learn more", baseUrl() + "/osm/learn-more?key=" + key) + ","
            + node("IMAGE", "KLARNA_BADGE", null, null, baseUrl() + "/osm/badge.svg")
            + "]},\"impression_url\":\"" + baseUrl() + "/osm/impression?key=" + key + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8), null);
    }

    private static String node(String type, String name, String value, String label, String url) {
        return "{\"type\":\"" + type + "\",\"name\":\"" + name + "\",\"value\":" + quote(value)
            + ",\"label\":" + quote(label) + ",\"url\":" + quote(url) + ",\"alt\":null}";
    }

    private static String quote(String text) {
        return text == null ? "null" : "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String formatAmount(long minorUnits) {
        return String.format(Locale.ROOT, "%d.%02d", minorUnits / 100, minorUnits % 100);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private static void send(HttpExchange exchange, int status, String type, byte[] body, Date lastModified) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        if (lastModified != null) exchange.getResponseHeaders().set("Last-Modified", httpDate().format(lastModified));
        if (body == null || status == 304) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> result = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return result;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            result.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static Date parseDate(String text) {
        if (text == null) return null;
        try {
            return httpDate().parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    private static Date now() {
        // Whole seconds, as an HTTP date carries no more.
        return new Date(1_000L * (System.currentTimeMillis() / 1_000L) + 1_000L);
    }
}
