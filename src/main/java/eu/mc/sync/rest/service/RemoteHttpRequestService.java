/*
 * Carries the outgoing web calls of flows between the api and the server. fetchPending polls the
 * http address for waiting requests, and report posts one request's result to that address plus
 * the encoded request id. Both return early while ApiErrorState reports a failed authentication,
 * giving an empty list or false, and a 401 on a fetch marks it as failed. Fetch failures, 404
 * included, become an empty list, and only the 404 goes unlogged. A report is tried at most twice
 * with a 500 ms pause, and a 404 counts as delivered.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.HttpRequestTO;
import eu.mc.sync.logic.model.rest.HttpResultTO;
import eu.mc.sync.logic.services.http.HttpTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fetches flow HTTP requests from /http and reports the results.
 */
public class RemoteHttpRequestService implements HttpTransport {

    /**
     * A captured generic type, so Gson builds HttpRequestTO elements.
     */
    private static final Type REQUEST_LIST = new TypeToken<List<HttpRequestTO>>() {
    }.getType();

    /**
     * Pause before the single retry of a failed report.
     */
    static final long REPORT_RETRY_DELAY_MS = 500L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public RemoteHttpRequestService(PlatformAdapter platform,
                                    Gson gson,
                                    HttpConnectionService connections,
                                    HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<HttpRequestTO> fetchPending() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.HTTP).toURL();
            connection = connections.createGetConnection(url);
            // Logged at debug level on every poll, before the answer arrives.
            platform.logDebug("Collecting waiting requests from " + url);

            int responseCode = connection.getResponseCode();
            // Capabilities are noted from every answer, 404 and errors included, before the status
            // is judged.
            ApiCapabilities.observe(connection);
            if (responseCode == 404) {
                // A missing path counts as nothing to collect.
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }
            return parseRequests(connection);
        } catch (Exception e) {
            platform.logSevere("Could not collect outgoing requests: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean report(String requestId, HttpResultTO result) {
        // A null id or result returns false with no request at all.
        if (requestId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(requestId, result)) {
            return true;
        }
        // A failed report is retried once.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            // When the pause is interrupted, no second attempt and no severe log follow, and the
            // interrupt flag stays set for the caller.
            return false;
        }
        // Worked case: the first send throws because the connection is refused, the thread pauses
        // 500 ms, and the second gets 204, so true is returned. Another failure would log the
        // severe line below.
        boolean delivered = send(requestId, result);
        if (!delivered) {
            platform.logSevere("The result of request " + requestId
                    + " could not be reported. The flow in the dashboard waits for nothing.");
        }
        return delivered;
    }

    private boolean send(String requestId, HttpResultTO result) {
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.HTTP + "/" + UrlIds.encode(requestId)).toURL();
            connection = connections.createPostConnection(url);
            byte[] body = gson.toJson(result).getBytes(StandardCharsets.UTF_8);
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                stream.close();
            }

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            // Any 2xx counts as delivered; the answer body is not read.
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            if (responseCode == 404) {
                // The request is no longer open, a repeat does not make it better.
                platform.logDebug("Request " + requestId + " is no longer open at the bot.");
                // Treated as delivered so report does not retry; the request was already closed on
                // the other side.
                return true;
            }
            // This failure is only debug output; report logs at severe level after the second
            // attempt fails.
            platform.logDebug("Report rejected: HTTP " + responseCode
                    + " " + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            platform.logDebug("Report failed: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<HttpRequestTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        // The error body is drained before branching, so it is at hand for the log line in the
        // non-401 case.
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Could not collect outgoing requests: " + responseCode + " " + body);
        }
        return Collections.emptyList();
    }

    private List<HttpRequestTO> parseRequests(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<HttpRequestTO> requests = gson.fromJson(body, REQUEST_LIST);
        // A null parse result from an empty body becomes a modifiable empty list.
        return requests == null ? new ArrayList<HttpRequestTO>() : requests;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // The interrupt flag is set again, so callers can still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
