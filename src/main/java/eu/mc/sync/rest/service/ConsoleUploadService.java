/*
 * Posts the console batch as a JSON body to the console endpoint and returns true only for a 2xx
 * answer; every other answer or any exception comes back as false. The shared ApiErrorState flag
 * ties it to the other API callers: a 401 here sets the flag, and once it is set, by this class or
 * another, no upload is attempted. Capabilities are taken from every answer, and an error body is
 * drained before the connection is dropped.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.services.console.ConsoleBuffer;
import eu.mc.sync.logic.services.console.LiveConsoleService;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Uploads the console lines logged since the last turn to /console, with the number of lines the buffer dropped.
 */
public class ConsoleUploadService implements LiveConsoleService.Upload {

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public ConsoleUploadService(PlatformAdapter platform,
                                Gson gson,
                                HttpConnectionService connections,
                                HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(ConsoleBuffer.Batch batch) {
        // A token refused earlier means no request at all; the caller sees the same false as for
        // any other failure.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.CONSOLE).toURL();
            connection = connections.createPostConnection(url);
            byte[] body = gson.toJson(batch).getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length and streams the body unbuffered; it has to
            // be set before getOutputStream is called.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            // Read before the status is checked, so error answers that carry the header still
            // update the capabilities.
            ApiCapabilities.observe(connection);
            if (status >= 200 && status < 300) {
                // The body is read only to finish the exchange; its content is not used.
                responseReader.read(connection);
                return true;
            }
            responseReader.drainError(connection);
            if (status == 401) {
                ApiErrorState.markAuthenticationFailed();
                platform.logSevere("Please set the token in the server config and restart the server.");
            }
            return false;
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
