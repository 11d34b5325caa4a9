package eu.mc.sync.logic.services.http;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

/**
 * Makes one outgoing request of a flow.
 * <p>
 * The address itself has already been checked by the caller; redirects are
 * followed here, and every address they lead to is checked against the
 * policy before it is contacted. At most {@link HttpPolicy#MAX_RESPONSE_BYTES}
 * of an answer are read, the rest is cut off.
 * </p>
 */
public class HttpCaller {

    private final HttpClient client;

    public HttpCaller() {
        this.client = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(Duration.ofMillis(HttpPolicy.TIMEOUT_MS))
                .build();
    }

    /**
     * Sends the request and reads the answer.
     *
     * @param request a complete request whose address the policy has accepted
     * @param policy checks every address a redirect leads to
     * @return {@code ok} with the status code and the (possibly cut) body,
     *     {@code forbidden} when a redirect leads somewhere the policy refuses,
     *     {@code failed} on I/O errors, timeouts, too many redirects and a
     *     redirect to no valid address
     */
    public HttpResultTO call(HttpRequestTO request, HttpPolicy policy) {
        String method = request.getMethod().trim().toUpperCase(Locale.ROOT);
        String body = request.getBody();
        URI uri;
        try {
            uri = new URI(request.getUrl());
        } catch (URISyntaxException ex) {
            return HttpResultTO.failed("Not a valid address.");
        }
        try {
            int redirects = 0;
            while (true) {
                HttpResponse<InputStream> response = client.send(build(uri, method, body),
                        HttpResponse.BodyHandlers.ofInputStream());
                int code = response.statusCode();
                Optional<String> location = response.headers().firstValue("Location");
                if (!isRedirect(code) || !location.isPresent()) {
                    return HttpResultTO.ok(code, readLimited(response.body()));
                }
                response.body().close();
                if (redirects >= HttpPolicy.MAX_REDIRECTS) {
                    return HttpResultTO.failed("More than " + HttpPolicy.MAX_REDIRECTS + " redirects.");
                }
                redirects++;
                URI target = uri.resolve(location.get());
                String refusal = policy.refuse(target);
                if (refusal != null) {
                    return HttpResultTO.forbidden("Redirect refused: " + refusal);
                }
                // As browsers do: 303, and 301/302 after a POST, continue with a GET without body.
                if (code == 303 || ((code == 301 || code == 302) && "POST".equals(method))) {
                    method = "GET";
                    body = null;
                }
                uri = target;
            }
        } catch (HttpTimeoutException ex) {
            return HttpResultTO.failed("No answer within " + HttpPolicy.TIMEOUT_MS / 1000 + " seconds.");
        } catch (ConnectException ex) {
            return HttpResultTO.failed("Could not connect to " + uri.getHost() + ".");
        } catch (IOException ex) {
            return HttpResultTO.failed("Request failed: " + ex.getMessage());
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            return HttpResultTO.failed("Request interrupted.");
        } catch (IllegalArgumentException ex) {
            // A redirect whose Location is no valid address.
            return HttpResultTO.failed("Not a valid address.");
        }
    }

    private static HttpRequest build(URI uri, String method, String body) {
        HttpRequest.BodyPublisher publisher = body == null
                ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8);
        return HttpRequest.newBuilder(uri)
                .timeout(Duration.ofMillis(HttpPolicy.TIMEOUT_MS))
                .method(method, publisher)
                .build();
    }

    private static boolean isRedirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /**
     * Reads up to {@link HttpPolicy#MAX_RESPONSE_BYTES}; closing the stream
     * drops whatever is left.
     */
    private static String readLimited(InputStream stream) throws IOException {
        try (InputStream body = stream) {
            return new String(body.readNBytes(HttpPolicy.MAX_RESPONSE_BYTES), StandardCharsets.UTF_8);
        }
    }
}
