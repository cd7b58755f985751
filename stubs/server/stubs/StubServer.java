/*
 * Stand-in servers, common part: not a stand-in for any one outside server, but the small
 * in-process HTTP server that every stand-in of the app's servers builds on (the mobile API,
 * the commerce API and the other backends). It listens on 127.0.0.1 on a free port (JDK
 * com.sun.net.httpserver), and gives the stand-ins a way to register handlers, read query and
 * form parameters and request bodies, and answer JSON, bytes or a bare status. The start harness
 * and the tests start and stop it.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {

    /** One endpoint's work: read the request, answer it. */
    public interface Handler {
        void handle(Request request) throws Exception;
    }

    private final String name;
    private HttpServer server;
    private ExecutorService executor;

    public StubServer(String name) {
        this.name = name;
    }

    /** Binds 127.0.0.1 on a free port. Handlers may be added before or after. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, name + "-stub");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        for (Map.Entry<String, Handler> entry : handlers.entrySet()) {
            bind(entry.getKey(), entry.getValue());
        }
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            executor = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:port", without a trailing slash. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    private final Map<String, Handler> handlers = new LinkedHashMap<>();

    /**
     * Registers a handler for every path that starts with the prefix (the JDK server's rule: the
     * longest registered prefix wins).
     */
    public synchronized void handle(String pathPrefix, Handler handler) {
        handlers.put(pathPrefix, handler);
        if (server != null) {
            bind(pathPrefix, handler);
        }
    }

    private void bind(String pathPrefix, Handler handler) {
        server.createContext(pathPrefix, exchange -> {
            Request request = new Request(exchange);
            try {
                handler.handle(request);
                if (!request.answered) {
                    request.status(404);
                }
            } catch (Throwable e) {
                System.err.println(name + " stub: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " failed: " + e);
                e.printStackTrace();
                if (!request.answered) {
                    request.send(500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** One request and its answer. */
    public static class Request {
        public final HttpExchange exchange;
        private Map<String, String> query;
        private Map<String, String> form;
        private byte[] body;
        private boolean answered;

        Request(HttpExchange exchange) {
            this.exchange = exchange;
        }

        public String method() {
            return exchange.getRequestMethod();
        }

        /** The path as received, without the query. */
        public String path() {
            return exchange.getRequestURI().getRawPath();
        }

        /** The path and query as received (not decoded). */
        public String rawPathAndQuery() {
            String query = exchange.getRequestURI().getRawQuery();
            return path() + (query != null ? "?" + query : "");
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public Map<String, String> query() {
            if (query == null) {
                query = parseParams(exchange.getRequestURI().getRawQuery());
            }
            return query;
        }

        public String query(String name) {
            return query().get(name);
        }

        /** Parameters of an application/x-www-form-urlencoded body. */
        public Map<String, String> form() throws IOException {
            if (form == null) {
                form = parseParams(new String(body(), StandardCharsets.UTF_8));
            }
            return form;
        }

        public String form(String name) throws IOException {
            return form().get(name);
        }

        public byte[] body() throws IOException {
            if (body == null) {
                try (InputStream in = exchange.getRequestBody()) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    in.transferTo(out);
                    body = out.toByteArray();
                }
            }
            return body;
        }

        public String bodyString() throws IOException {
            return new String(body(), StandardCharsets.UTF_8);
        }

        public void setHeader(String name, String value) {
            exchange.getResponseHeaders().set(name, value);
        }

        public void json(int status, String json) throws IOException {
            send(status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
        }

        public void text(int status, String text) throws IOException {
            send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public void bytes(int status, String contentType, byte[] bytes) throws IOException {
            send(status, contentType, bytes);
        }

        /** A status with no body (204, 304, 401 ...). */
        public void status(int status) throws IOException {
            answered = true;
            exchange.sendResponseHeaders(status, -1);
        }

        /** A redirect with no body. */
        public void redirect(int status, String location) throws IOException {
            setHeader("Location", location);
            status(status);
        }

        void send(int status, String contentType, byte[] bytes) throws IOException {
            answered = true;
            Headers headers = exchange.getResponseHeaders();
            if (contentType != null) {
                headers.set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    /** "a=1&b=x%20y" as a map; a name without "=" maps to "". */
    public static Map<String, String> parseParams(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) {
            return params;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** A resource under the class-path folder stubs/ (stubs/data in the tree), or null. */
    public static byte[] readResource(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) {
                return null;
            }
            return in.readAllBytes();
        }
    }

    public static String readResourceString(String name) throws IOException {
        byte[] bytes = readResource(name);
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }
}
