/*
 * Moves panel commands between the api and the server. fetchPending polls the commands address for
 * waiting commands, and report posts one command's result to that address plus the encoded command
 * id. Both return early while ApiErrorState reports a failed authentication, and a 401 on a fetch
 * marks it as failed. A fetch never throws: every failure, a 404 included, becomes an empty list,
 * which is logged unless it was the 404. A report is sent at most twice, half a second apart, and
 * a 404 counts as delivered.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.CommandResultTO;
import eu.mc.sync.logic.model.rest.ServerCommandTO;
import eu.mc.sync.logic.services.command.CommandTransport;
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
 * Fetches and reports panel commands over the api.
 */
public class CommandService implements CommandTransport {

    /**
     * Gson needs this captured generic type to build ServerCommandTO elements instead of plain
     * maps.
     */
    private static final Type COMMAND_LIST = new TypeToken<List<ServerCommandTO>>() {
    }.getType();

    /**
     * Pause before the single retry of a failed report.
     */
    static final long REPORT_RETRY_DELAY_MS = 500L;

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public CommandService(PlatformAdapter platform,
                          Gson gson,
                          HttpConnectionService connections,
                          HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    @Override
    public List<ServerCommandTO> fetchPending() {
        // This and the error paths return an immutable empty list, while a null body gives a new
        // ArrayList, so callers cannot count on adding to the result.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return Collections.emptyList();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.COMMANDS).toURL();
            connection = connections.createGetConnection(url);
            platform.logDebug("Collecting waiting commands from " + url);

            int responseCode = connection.getResponseCode();
            ApiCapabilities.observe(connection);
            if (responseCode == 404) {
                // A missing path counts as nothing to collect.
                return Collections.emptyList();
            }
            if (responseCode < 200 || responseCode >= 300) {
                return handleFetchError(connection, responseCode);
            }
            return parseCommands(connection);
        } catch (Exception e) {
            platform.logSevere("Could not collect commands: " + e.getMessage());
            return Collections.emptyList();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public boolean report(String commandId, CommandResultTO result) {
        // A null id or result fails at once, with no request and no retry.
        if (commandId == null || result == null || ApiErrorState.hasAuthenticationFailed()) {
            return false;
        }
        if (send(commandId, result)) {
            return true;
        }
        // A failed report is retried once.
        if (!sleep(REPORT_RETRY_DELAY_MS)) {
            // An interrupt during the pause cancels the retry and returns false without the severe
            // log, and the thread's interrupt flag stays set.
            return false;
        }
        // Worked case: the first send gets a 503, the thread sleeps 500 ms, and the second send
        // gets 200, so report returns true. Had the second send also failed, the severe line below
        // would be written and false returned.
        boolean delivered = send(commandId, result);
        if (!delivered) {
            platform.logSevere("The result of command " + commandId
                    + " could not be reported. The request stays open in Discord.");
        }
        return delivered;
    }

    private boolean send(String commandId, CommandResultTO result) {
        HttpURLConnection connection = null;
        try {
            // The id goes through UrlIds.encode before it becomes the last path segment.
            URL url = new URI(ApiEndpoints.COMMANDS + "/" + UrlIds.encode(commandId)).toURL();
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
            if (responseCode >= 200 && responseCode < 300) {
                return true;
            }
            if (responseCode == 404) {
                // The request is no longer open, a repeat does not make it better.
                platform.logDebug("Command " + commandId + " is no longer open at the bot.");
                // Returning true keeps report from retrying, since a repeat against a closed
                // command would only get the same 404.
                return true;
            }
            // A rejected send is logged at debug level only; the severe message comes from report
            // once the retry has failed too.
            platform.logDebug("Rueckmeldung abgelehnt: HTTP " + responseCode
                    + " " + responseReader.drainError(connection));
            return false;
        } catch (Exception e) {
            platform.logDebug("Rueckmeldung fehlgeschlagen: " + e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private List<ServerCommandTO> handleFetchError(HttpURLConnection connection, int responseCode) {
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            // The token was rejected; further calls are skipped from now on.
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Could not collect commands: " + responseCode + " " + body);
        }
        return Collections.emptyList();
    }

    private List<ServerCommandTO> parseCommands(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<ServerCommandTO> commands = gson.fromJson(body, COMMAND_LIST);
        // Gson yields null for an empty body or a JSON null, and this becomes an empty list.
        return commands == null ? new ArrayList<ServerCommandTO>() : commands;
    }

    private boolean sleep(long millis) {
        try {
            Thread.sleep(millis);
            return true;
        } catch (InterruptedException e) {
            // Setting the flag again lets code further up still see the interruption after it was
            // caught here.
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
