package eu.mc.sync.rest.service;

import java.net.HttpURLConnection;

/**
 * The seconds the API asks the mod to wait before it polls again.
 */
public final class PollInterval {

    static final String HEADER = "X-MCSync-Poll-After";

    private PollInterval() {
    }

    /**
     * @return the seconds of the {@code X-MCSync-Poll-After} header, or {@link MessageService#DEFAULT_POLL_SECONDS}
     *     when it is missing or no positive number
     */
    public static int fromResponse(HttpURLConnection connection) {
        String value = connection.getHeaderField(HEADER);
        if (value == null) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
        try {
            int seconds = Integer.parseInt(value.trim());
            return seconds > 0 ? seconds : MessageService.DEFAULT_POLL_SECONDS;
        } catch (NumberFormatException e) {
            return MessageService.DEFAULT_POLL_SECONDS;
        }
    }
}
