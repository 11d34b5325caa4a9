package eu.mc.sync.logic.services.http;

import com.sun.net.httpserver.HttpServer;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** HttpCaller's own rules, against a server on 127.0.0.1 called directly, and HttpPolicy's private networks. */
class HttpCallerTest {

    private static final HttpPolicy POLICY = new HttpPolicy("allow", "listed.example");
    private static HttpServer server;
    private static String base;

    @BeforeAll
    static void start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://unlisted.example/next");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/bad-redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "https://listed.example/a b");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/big", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[HttpPolicy.MAX_RESPONSE_BYTES + 1000]);
            } catch (java.io.IOException cut) {
                // the caller stopped reading
            }
        });
        server.createContext("/echo", exchange -> {
            byte[] answer = (exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(201, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void aRedirectToAHostNotListedIsRefused() {
        HttpResultTO result = call("GET", "/redirect", null);
        assertEquals(HttpResultTO.STATUS_FORBIDDEN, result.getStatus());
        assertEquals("Redirect refused: The host unlisted.example is not listed in http.allow.", result.getBody());
    }

    @Test
    void aRedirectToNoValidAddressFails() {
        HttpResultTO result = call("GET", "/bad-redirect", null);
        assertEquals(HttpResultTO.STATUS_FAILED, result.getStatus());
        assertEquals("Not a valid address.", result.getBody());
    }

    @Test
    void anIpv6UniqueLocalAddressIsAPrivateNetwork() {
        assertEquals("The host [fd12:3456::1] resolves into a private network.",
                new HttpPolicy("allow", "[fd12:3456::1]").refuse("GET", "https://[fd12:3456::1]/hook"));
    }

    @Test
    void aBodyPastTheLimitIsCut() {
        HttpResultTO result = call("GET", "/big", null);
        assertEquals(HttpResultTO.STATUS_OK, result.getStatus());
        assertEquals(HttpPolicy.MAX_RESPONSE_BYTES, result.getBody().length());
    }

    @Test
    void patchIsSentWithItsBody() {
        HttpResultTO result = call("PATCH", "/echo", "{\"a\":1}");
        assertEquals(201, result.getCode());
        assertEquals("PATCH {\"a\":1}", result.getBody());
    }

    private static HttpResultTO call(String method, String path, String body) {
        return new HttpCaller().call(new HttpRequestTO("id", method, base + path, body), POLICY);
    }
}
