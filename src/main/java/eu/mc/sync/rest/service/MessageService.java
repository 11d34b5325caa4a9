/*
 * Polls the api's message address for inbound messages, hands them to the dispatcher oldest first,
 * and returns the seconds to wait before the next poll. awaitMessagesFromDiscord asks for a held
 * request of 25 seconds while ApiCapabilities.allowsLongPoll is true; otherwise it falls back to a
 * single unheld request. Each response's headers also give the poll interval and counts of waiting
 * commands and flow requests, and a count above zero runs the matching callback. When a held
 * request comes back empty and without the waited header, ApiCapabilities.disableLongPoll is
 * called.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.message.DiscordMessageDispatcher;
import eu.mc.sync.platform.PlatformAdapter;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Polls messages from Discord through the api and hands them to the dispatcher.
 *
 * A held request is used while the api allows it; otherwise, or when the api answers a
 * held request right away, plain polling is used. The wait in seconds until the next
 * poll is given back.
 */
public class MessageService {

    /** The polling wait when no answer gave one. */
    public static final int DEFAULT_POLL_SECONDS = 5;

    /** Seconds for which a request is held open. */
    static final int WAIT_SECONDS = 25;
    /** The polling wait after a held request. */
    static final int AFTER_WAIT_SECONDS = 1;

    /**
     * Gson needs this captured generic type to build DiscordMessageTO elements.
     */
    private static final Type MESSAGE_LIST = new TypeToken<List<DiscordMessageTO>>() {
    }.getType();

    /**
     * Sorts by creation time, ascending; when either side has no creation time the pair counts as
     * equal.
     */
    private static final Comparator<DiscordMessageTO> OLDEST_FIRST =
            new Comparator<DiscordMessageTO>() {
                @Override
                public int compare(DiscordMessageTO left, DiscordMessageTO right) {
                    if (left.getCreated() == null || right.getCreated() == null) {
                        return 0;
                    }
                    return left.getCreated().compareTo(right.getCreated());
                }
            };

    /**
     * A shared no-op that stands in for a missing callback, so broadcast can run both callbacks
     * without null checks.
     */
    private static final Runnable IGNORE_PENDING = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;
    private final DiscordMessageDispatcher dispatcher;
    private final Runnable onPendingCommands;
    private final Runnable onPendingHttp;

    public MessageService(PlatformAdapter platform,
                          Gson gson,
                          HttpConnectionService connections,
                          HttpResponseReader responseReader,
                          DiscordMessageDispatcher dispatcher) {
        // Without callbacks, the pending counts in the headers are still read but trigger nothing.
        this(platform, gson, connections, responseReader, dispatcher,
                IGNORE_PENDING, IGNORE_PENDING);
    }

    public MessageService(PlatformAdapter platform,
                          Gson gson,
                          HttpConnectionService connections,
                          HttpResponseReader responseReader,
                          DiscordMessageDispatcher dispatcher,
                          Runnable onPendingCommands,
                          Runnable onPendingHttp) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
        this.dispatcher = dispatcher;
        // A null callback is replaced by the no-op, so neither field is ever null.
        this.onPendingCommands = onPendingCommands == null
                ? IGNORE_PENDING : onPendingCommands;
        this.onPendingHttp = onPendingHttp == null
                ? IGNORE_PENDING : onPendingHttp;
    }

    /**
     * Picks up waiting messages without waiting.
     */
    public int broadcastMessagesFromDiscord() {
        return broadcast(fetchDiscordMessages(0));
    }

    /**
     * Waits for messages and announces them, and returns the polling delay.
     */
    public int awaitMessagesFromDiscord() {
        if (!ApiCapabilities.allowsLongPoll()) {
            return broadcastMessagesFromDiscord();
        }
        Fetch fetch = fetchDiscordMessages(WAIT_SECONDS);
        broadcast(fetch);
        // A held request that the api marks as waited is followed by a 1 second pause, since the
        // server already did the waiting. Otherwise the suggested interval is used; for example,
        // messages returned at once with an interval of 5 give 5.
        return fetch.waited ? AFTER_WAIT_SECONDS : fetch.pollAfterSeconds;
    }

    private int broadcast(Fetch fetch) {
        // The sort works in place, which is why every Fetch is built on a modifiable list rather
        // than Collections.emptyList().
        Collections.sort(fetch.messages, OLDEST_FIRST);
        for (DiscordMessageTO message : fetch.messages) {
            dispatcher.dispatch(message);
        }
        // The callbacks run only after every message is dispatched, and once per fetch however
        // many items are waiting.
        if (fetch.pendingCommands > 0) {
            onPendingCommands.run();
        }
        if (fetch.pendingHttp > 0) {
            onPendingHttp.run();
        }
        return fetch.pollAfterSeconds;
    }

    private Fetch fetchDiscordMessages(int waitSeconds) {
        if (ApiErrorState.hasAuthenticationFailed()) {
            // Fetch.nothing carries the default of 5 seconds, so a caller looping on the result
            // keeps that pace while authentication stays failed.
            return Fetch.nothing();
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGE).toURL();
            // A positive wait selects the held connection, and zero a plain GET.
            connection = waitSeconds > 0
                    ? connections.createLongPollConnection(url, waitSeconds)
                    : connections.createGetConnection(url);
            logRequestIfDevMode(url, waitSeconds);
            return processMessageResponse(connection, waitSeconds);
        } catch (Exception e) {
            platform.logSevere("Error while fetching messages: " + e.getMessage());
            return Fetch.nothing();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Fetch processMessageResponse(HttpURLConnection connection, int waitSeconds)
            throws Exception {
        int responseCode = connection.getResponseCode();
        ApiCapabilities.observe(connection);
        // The headers are read before the status check, so the poll interval also comes from error
        // answers.
        int pollAfter = PollInterval.fromResponse(connection);
        int pendingCommands = pendingCommands(connection);
        // Only the presence of the header counts, not its value, and only for a held request.
        boolean waited = waitSeconds > 0
                && connection.getHeaderField("X-MCSync-Waited") != null;
        if (responseCode >= 200 && responseCode < 300) {
            List<DiscordMessageTO> messages = parseMessages(connection);
            // Only an empty answer without the waited header turns off long polling; messages
            // returned at once are a normal answer to a held request.
            noteIgnoredWait(waitSeconds, waited, messages.isEmpty());
            return new Fetch(messages, pollAfter, pendingCommands, pendingHttp(connection), waited);
        }
        String body = responseReader.drainError(connection);
        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Error while fetching messages: " + responseCode + " " + body);
        }
        // On an error the pending counts are zeroed so no callback fires, but the server's poll
        // interval is kept.
        return new Fetch(new ArrayList<DiscordMessageTO>(), pollAfter, 0, 0, false);
    }

    private void noteIgnoredWait(int waitSeconds, boolean waited, boolean empty) {
        if (waitSeconds > 0 && !waited && empty) {
            ApiCapabilities.disableLongPoll();
            platform.logDebug("The API answered a held request right away; falling back to the "
                    + "suggested interval.");
        }
    }

    /**
     * Number of commands waiting at the bot, as given in the response header.
     */
    private int pendingCommands(HttpURLConnection connection) {
        return count(connection, "X-MCSync-Pending-Commands");
    }

    /**
     * Number of flow requests waiting at the bot, as given in the response header.
     */
    private int pendingHttp(HttpURLConnection connection) {
        return count(connection, "X-MCSync-Pending-Http");
    }

    /**
     * A missing, blank, unparsable or negative value counts as 0; for example " 3 " gives 3, "-2"
     * gives 0, and "x" gives 0.
     */
    private int count(HttpURLConnection connection, String header) {
        String value = connection.getHeaderField(header);
        if (value == null || value.trim().isEmpty()) {
            return 0;
        }
        try {
            return Math.max(0, Integer.parseInt(value.trim()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private List<DiscordMessageTO> parseMessages(HttpURLConnection connection) throws Exception {
        String body = responseReader.read(connection);
        List<DiscordMessageTO> messages = gson.fromJson(body, MESSAGE_LIST);
        // A null from Gson for an empty body becomes a new list, so broadcast can sort it.
        return messages == null ? new ArrayList<DiscordMessageTO>() : messages;
    }

    private void logRequestIfDevMode(URL url, int waitSeconds) {
        if (platform.getDevMode()) {
            platform.logInfo(waitSeconds > 0
                    ? "Sending GET request to: " + url + " (waiting up to " + waitSeconds + "s)"
                    : "Sending GET request to: " + url);
        }
    }

    /**
     * What a fetch brought along.
     */
    private static final class Fetch {

        private final List<DiscordMessageTO> messages;
        /**
         * The interval from PollInterval for this response, or 5 when nothing was fetched.
         */
        private final int pollAfterSeconds;
        private final int pendingCommands;
        private final int pendingHttp;
        /**
         * True only for a held request whose answer carried the waited header.
         */
        private final boolean waited;

        private Fetch(List<DiscordMessageTO> messages,
                      int pollAfterSeconds,
                      int pendingCommands,
                      int pendingHttp,
                      boolean waited) {
            this.messages = messages;
            this.pollAfterSeconds = pollAfterSeconds;
            this.pendingCommands = pendingCommands;
            this.pendingHttp = pendingHttp;
            this.waited = waited;
        }

        private static Fetch nothing() {
            return new Fetch(
                    new ArrayList<DiscordMessageTO>(),
                    DEFAULT_POLL_SECONDS,
                    0,
                    0,
                    false);
        }
    }
}
