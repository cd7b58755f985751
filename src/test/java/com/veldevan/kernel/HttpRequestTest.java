/*
 * Exercises HttpRequest against a JDK HttpServer on an ephemeral loopback port, created again for
 * every test. Each context covers one behaviour: /echo replies with the method, the body and the
 * x-secured request header, /moved redirects to /echo, /flaky fails once with 503, and /missing
 * answers 404 with a JSON body.
 */
package com.veldevan.kernel;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpRequestTest {
    private HttpServer server;
    /**
     * Atomic because the server handles requests on its own threads, not the test's.
     */
    private final AtomicInteger hits = new AtomicInteger();

    @Before
    public void setUp() throws Exception {
        TestKernelServices.install();
        // Port 0 lets the system choose a free port; base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer(exchange, 200, exchange.getRequestMethod() + " " + body + " " + exchange.getRequestHeaders().getFirst("x-secured"));
        });
        server.createContext("/moved", exchange -> {
            exchange.getResponseHeaders().add("Location", base() + "/echo");
            answer(exchange, 302, "");
        });
        // The first hit answers 503; the second and every later hit answer 200.
        server.createContext("/flaky", exchange -> answer(exchange, hits.incrementAndGet() < 2 ? 503 : 200, "ok"));
        server.createContext("/missing", exchange -> answer(exchange, 404, "{\"error\":\"not found\"}"));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void answer(com.sun.net.httpserver.HttpExchange exchange, int status, String body) throws java.io.IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // In this API -1 means no body and 0 would mean chunked, so an empty reply sends -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Test
    public void postsAFormBodyThroughTheSecurityHook() throws Exception {
        HttpRequest request = new HttpRequest(new URL(base() + "/echo"));
        request.setMethod("POST");
        // The arguments are value then name, as the expected body shows; form encoding turns the
        // space into + and the & into %26.
        request.addParameter("a b&c", "name");
        request.execute();
        assertEquals(200, request.getStatusCode());
        // The trailing 1 is the x-secured header the request carried.
        assertEquals("POST name=a+b%26c 1", request.getResponseString());
    }

    @Test
    public void followsARedirect() throws Exception {
        HttpRequest request = new HttpRequest(new URL(base() + "/moved"));
        request.send();
        assertEquals(200, request.getResponseCode());
        // The redirect ends at /echo as a GET with an empty body, hence two spaces before the
        // header value 1.
        assertEquals("GET  1", request.getResponseString());
    }

    @Test
    public void retriesA5xxAndReportsAnErrorStatus() throws Exception {
        HttpRequest flaky = new HttpRequest(new URL(base() + "/flaky"));
        flaky.send();
        assertEquals(200, flaky.getResponseCode());
        // Two hits mean the 503 was retried once.
        assertEquals(2, hits.get());

        HttpRequest missing = new HttpRequest(new URL(base() + "/missing"));
        missing.send();
        assertEquals(404, missing.getResponseCode());
        assertEquals("{\"error\":\"not found\"}", missing.getErrorDetail());
    }
}
