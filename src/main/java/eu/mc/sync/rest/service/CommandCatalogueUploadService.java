/*
 * Sends one page of the server's command list to the catalogue address as a JSON POST, and returns
 * whether the api answered with a 2xx status. Before any request it checks ApiErrorState, and
 * while authentication is marked as failed it returns false at once. A 401 answer marks
 * authentication as failed and writes a severe log line. Any exception while building, writing or
 * reading turns into false, and a connection that was created is disconnected on every path.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.CommandCatalogueTO;
import eu.mc.sync.logic.services.command.CommandCataloguePublisher;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Reports the server's command list to the api, one page per call.
 */
public class CommandCatalogueUploadService implements CommandCataloguePublisher.Upload {

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public CommandCatalogueUploadService(PlatformAdapter platform,
                                         Gson gson,
                                         HttpConnectionService connections,
                                         HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public boolean send(int page,
                        int pages,
                        int total,
                        String fingerprint,
                        List<String> commands) {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.COMMAND_CATALOGUE).toURL();
            connection = connections.createPostConnection(url);
            byte[] body = gson.toJson(CommandCatalogueTO.of(
                    page, pages, total, fingerprint, commands)).getBytes(StandardCharsets.UTF_8);
            // Fixed-length streaming announces the exact byte count, so the length must come from
            // the UTF-8 bytes and not from the string; a command name with one non-ASCII letter
            // already adds at least one byte.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(body, 0, body.length);
            } finally {
                out.close();
            }
            // The status is read only after the stream is closed, so the answer refers to the
            // complete body.
            return handleResponse(connection);
        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean handleResponse(HttpURLConnection connection) throws Exception {
        int status = connection.getResponseCode();
        // Capabilities are taken from the headers before the status is judged, so error answers
        // feed them too.
        ApiCapabilities.observe(connection);
        if (status >= 200 && status < 300) {
            responseReader.read(connection);
            return true;
        }
        // The error body is drained and discarded, and only a 401 gets a log line; other failures
        // return false silently.
        responseReader.drainError(connection);
        if (status == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("MC-Sync: the API token was rejected while sending the "
                    + "command list. Correct the token in the configuration.");
        }
        return false;
    }
}
