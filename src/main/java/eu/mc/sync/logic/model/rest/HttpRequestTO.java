package eu.mc.sync.logic.model.rest;

/**
 * An outgoing HTTP request a flow asks this server to make.
 */
public final class HttpRequestTO {

    private final String id;
    private final String method;
    private final String url;
    private final String body;

    public HttpRequestTO(final String id, final String method, final String url, final String body) {
        this.id = id;
        this.method = method;
        this.url = url;
        this.body = body;
    }

    /** @return the bot-side id the result is reported under */
    public String getId() {
        return this.id;
    }

    /** @return the HTTP method, e.g. {@code POST} */
    public String getMethod() {
        return this.method;
    }

    /** @return the target URL */
    public String getUrl() {
        return this.url;
    }

    /** @return the request body, or {@code null} */
    public String getBody() {
        return this.body;
    }

    /** @return {@code true} when the id, the method and the URL are present */
    public boolean isComplete() {
        return this.id != null && this.method != null && this.url != null;
    }
}
