package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * What the API says it can do, from the {@code X-MCSync-Capabilities} header of its answers.
 */
public final class ApiCapabilities {

    static final String HEADER = "X-MCSync-Capabilities";
    static final String LONG_POLL = "long-poll";

    private static volatile boolean longPollOffered;
    private static volatile boolean longPollDisabled;

    private ApiCapabilities() {
    }

    /** Takes note of the capabilities an answer names; an answer without the header changes nothing. */
    public static void observe(HttpURLConnection connection) {
        String capabilities = connection.getHeaderField(HEADER);
        if (capabilities != null) {
            longPollOffered = capabilities.contains(LONG_POLL);
        }
    }

    /** @return whether held requests may be used */
    public static boolean allowsLongPoll() {
        return longPollOffered && !longPollDisabled;
    }

    /** Stops using held requests, after the API answered one right away. */
    public static void disableLongPoll() {
        longPollDisabled = true;
    }
}
