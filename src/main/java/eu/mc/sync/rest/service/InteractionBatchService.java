/*
 * Wraps the interactions and the batch id into one JSON body, posts it to the messages endpoint
 * and turns the answer into a SendOutcome. A 2xx answer gives SENT, while 429, any 5xx and any
 * exception thrown while connecting or writing give RETRY_LATER. Every other status gives
 * REJECTED. A 401 additionally sets the process-wide ApiErrorState flag, after which each call
 * returns REJECTED without contacting the API. The capabilities header is recorded from each
 * answer that arrives.
 */
package eu.mc.sync.rest.service;

import com.google.gson.Gson;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.platform.PlatformAdapter;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Sends a batch of interactions to /messages. The batch id lets the api recognise a batch that is sent again.
 */
public class InteractionBatchService {

    private final PlatformAdapter platform;
    private final Gson gson;
    private final HttpConnectionService connections;
    private final HttpResponseReader responseReader;

    public InteractionBatchService(PlatformAdapter platform,
                                   Gson gson,
                                   HttpConnectionService connections,
                                   HttpResponseReader responseReader) {
        this.platform = platform;
        this.gson = gson;
        this.connections = connections;
        this.responseReader = responseReader;
    }

    /**
     * @return {@link SendOutcome#RETRY_LATER} when the connection failed or the api answered 429 or 5xx, so the same
     *     batch is sent again; {@link SendOutcome#REJECTED} when it was refused for good
     */
    public SendOutcome sendInteractionBatch(List<InteractionTO> interactions, String batchId) {
        // REJECTED rather than RETRY_LATER, so the caller does not keep resending a batch that
        // cannot succeed with this token.
        if (ApiErrorState.hasAuthenticationFailed()) {
            return SendOutcome.REJECTED;
        }
        HttpURLConnection connection = null;
        try {
            URL url = new URI(ApiEndpoints.MESSAGES).toURL();
            connection = connections.createPostConnection(url);
            platform.logDebug("Sending " + interactions.size() + " interactions to: " + url);
            // Gson writes the Batch fields by name, so the JSON carries batchId and interactions
            // at the top level.
            byte[] body = gson.toJson(new Batch(batchId, interactions)).getBytes(StandardCharsets.UTF_8);
            // Must come before getOutputStream; the length is the byte count of the UTF-8 body,
            // not its character count.
            connection.setFixedLengthStreamingMode(body.length);
            OutputStream stream = connection.getOutputStream();
            try {
                stream.write(body);
            } finally {
                stream.close();
            }
            return handleResponse(connection);
        } catch (Exception e) {
            platform.logDebug("Sending the interactions failed: " + e.getMessage());
            return SendOutcome.RETRY_LATER;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private SendOutcome handleResponse(HttpURLConnection connection) throws Exception {
        int responseCode = connection.getResponseCode();
        // Taken before the status branches, so error answers still update the capabilities.
        ApiCapabilities.observe(connection);
        if (responseCode >= 200 && responseCode < 300) {
            responseReader.read(connection);
            return SendOutcome.SENT;
        }
        // Drained first for every non-2xx status, so the text is at hand for the log line below.
        String body = responseReader.drainError(connection);
        // For example, 503 and 429 both return RETRY_LATER, while 400 falls through to REJECTED
        // and is logged with its body.
        if (responseCode == 429 || responseCode >= 500) {
            platform.logDebug("The API asks to send again later: HTTP " + responseCode);
            return SendOutcome.RETRY_LATER;
        }
        // For a 401 only the token hint is logged, without the error body.
        if (responseCode == 401) {
            ApiErrorState.markAuthenticationFailed();
            platform.logSevere("Please set the token in the server config and restart the server.");
        } else {
            platform.logSevere("Error while sending interactions: " + responseCode + " " + body);
        }
        return SendOutcome.REJECTED;
    }

    /** The body of one call. */
    private static final class Batch {

        /**
         * The field names here are the JSON keys the API receives; renaming them changes the
         * request.
         */
        private final String batchId;
        private final List<InteractionTO> interactions;

        private Batch(String batchId, List<InteractionTO> interactions) {
            this.batchId = batchId;
            this.interactions = interactions;
        }
    }
}
