package eu.mc.sync.rest.service;

import eu.mc.sync.platform.PlatformAdapter;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the connections to the API: bearer token, JSON and timeouts set, not yet connected.
 */
public class HttpConnectionService {

    static final int CONNECT_TIMEOUT_MS = 10_000;
    static final int READ_TIMEOUT_MS = 30_000;
    /** Headroom beyond the time the API holds a request. */
    static final int LONG_POLL_MARGIN_MS = 10_000;

    private final PlatformAdapter platform;

    public HttpConnectionService(PlatformAdapter platform) {
        this.platform = platform;
    }

    /** @return a GET connection to the URL */
    public HttpURLConnection createGetConnection(URL url) throws IOException {
        return open(url, "GET");
    }

    /** @return a POST connection to the URL, ready for a JSON body */
    public HttpURLConnection createPostConnection(URL url) throws IOException {
        HttpURLConnection connection = open(url, "POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        return connection;
    }

    /**
     * @param waitSeconds how long the API is asked to hold the request ({@code X-MCSync-Wait})
     * @return a GET connection that waits long enough for the held answer
     */
    public HttpURLConnection createLongPollConnection(URL url, int waitSeconds) throws IOException {
        HttpURLConnection connection = open(url, "GET");
        connection.setRequestProperty("X-MCSync-Wait", String.valueOf(waitSeconds));
        connection.setReadTimeout(waitSeconds * 1000 + LONG_POLL_MARGIN_MS);
        return connection;
    }

    private HttpURLConnection open(URL url, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("Authorization", "Bearer " + platform.getApiToken());
        connection.setRequestProperty("Accept", "application/json");
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        return connection;
    }
}
