package eu.mc.sync.rest.service;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Puts an id into a URL as one path segment.
 */
public final class UrlIds {

    private UrlIds() {
    }

    /** @return the id, encoded so that it stays one path segment */
    public static String encode(String id) {
        return URLEncoder.encode(id, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
