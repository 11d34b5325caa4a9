package eu.mc.sync.rest.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * Reads the body of an API answer as text.
 */
public class HttpResponseReader {

    /**
     * @param connection a connection whose answer was successful
     * @return the body text
     * @throws IOException when the body cannot be read
     */
    public String read(HttpURLConnection connection) throws IOException {
        try (InputStream body = connection.getInputStream()) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads the error body, so the connection can be reused, and returns it.
     *
     * @param connection a connection whose answer was an error
     * @return the error body text, empty when there is none; never throws
     */
    public String drainError(HttpURLConnection connection) {
        try (InputStream body = connection.getErrorStream()) {
            return body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }
}
