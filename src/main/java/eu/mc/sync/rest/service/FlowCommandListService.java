/*
 * Fetches the names of the flow commands from the api as a JSON array of strings. The result has
 * three meanings: a list on success, an empty list when the path answers 404 or the body parses to
 * null, and null when the call failed or was refused. The call also returns null while
 * ApiErrorState reports a failed authentication, and a 401 answer marks authentication as failed.
 * Failures other than the 401 are logged at debug level only.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.services.flowcommand.FlowCommandTransport;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * Fetches the list of flow commands from /flow-commands.
 *
 * Fetch failures are logged and give null instead of a list.
 */
public class FlowCommandListService implements FlowCommandTransport {

    /**
     * A captured generic type, so Gson fills a list of strings.
     */
    private static final Type NAME_LIST = new TypeToken<List<String>>() {
    }.getType();

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public FlowCommandListService(PlatformAdapter platform,
                                  Gson gson,
                                  HttpConnectionService connections,
                                  HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<String> fetchNames() {
        if (ApiErrorState.hasAuthenticationFailed()) {
            return null;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.FLOW_COMMANDS).toURL();
            connection = connections.createGetConnection(url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            // Unlike the other failures, 404 gives an empty list instead of null, so the caller
            // sees "no flow commands" rather than "unknown".
            if (responseCode == 404) {
                // A missing path gives an empty list, not an error.
                return Collections.emptyList();
            }
            if (responseCode == 401) {
                ApiErrorState.markAuthenticationFailed();
                platform.logSevere("Please set the token in the server config and restart the server.");
                return null;
            }
            // Any other status outside 2xx, such as 500, is logged at debug level with the drained
            // error body and gives null.
            if (responseCode < 200 || responseCode >= 300) {
                platform.logDebug("Flow commands not readable: HTTP " + responseCode
                        + " " + responseReader.drainError(connection));
                return null;
            }
            return parse(connection);
        } catch (Exception e) {
            platform.logDebug("Could not fetch the flow commands: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<String> parse(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<String> names = gson.fromJson(body, NAME_LIST);
        // A null from Gson for an empty body turns into an empty list, so null keeps meaning
        // failure.
        return names == null ? Collections.<String>emptyList() : names;
    }
}
