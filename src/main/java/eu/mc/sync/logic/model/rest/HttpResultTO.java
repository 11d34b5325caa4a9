package eu.mc.sync.logic.model.rest;

/**
 * The outcome of one operation on the bot's behalf.
 *
 * <p>{@link #getStatus()} is one of {@code ok}, {@code failed}, {@code forbidden}
 * or {@code unsupported}. {@code ok} carries the HTTP status code, anything
 * else a short human-readable reason.</p>
 */
public final class HttpResultTO {

    /**
     * getStatus() returns exactly one of these four strings. Compare them with equals.
     */
    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_FORBIDDEN = "forbidden";
    public static final String STATUS_UNSUPPORTED = "unsupported";

    private final String status;
    private final int code;
    private final String body;

    /**
     * Private, so results can only come from the four factories and always carry one of the status
     * constants.
     */
    private HttpResultTO(final String status, final int code, final String body) {
        this.status = status;
        this.code = code;
        this.body = body;
    }

    /**
     * @param code the HTTP status code returned
     * @param body the response body (may be {@code null})
     * @return a successful result
     */
    public static HttpResultTO ok(final int code, final String body) {
        // Only ok() sets a real HTTP code. The body may be null.
        return new HttpResultTO(STATUS_OK, code, body);
    }

    /**
     * @param reason why the operation failed
     * @return a failed result
     */
    public static HttpResultTO failed(final String reason) {
        // Non-ok results use code 0 and carry their reason in the body field.
        return new HttpResultTO(STATUS_FAILED, 0, reason);
    }

    /**
     * @param reason why policy refused the operation
     * @return a policy-refusal result
     */
    public static HttpResultTO forbidden(final String reason) {
        return new HttpResultTO(STATUS_FORBIDDEN, 0, reason);
    }

    /**
     * @param reason what was refused
     * @return an unsupported-operation result
     */
    public static HttpResultTO unsupported(final String reason) {
        return new HttpResultTO(STATUS_UNSUPPORTED, 0, reason);
    }

    /** @return the result status */
    public String getStatus() {
        return this.status;
    }

    /** @return the HTTP status code (meaningful for {@link #STATUS_OK}) */
    public int getCode() {
        return this.code;
    }

    /** @return the response body or the failure reason */
    public String getBody() {
        return this.body;
    }
}
