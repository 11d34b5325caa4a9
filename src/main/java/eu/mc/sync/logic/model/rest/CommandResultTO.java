package eu.mc.sync.logic.model.rest;

/**
 * The outcome of one console command run on the bot's behalf.
 *
 * <p>{@link #getStatus()} is one of {@code ok}, {@code failed}, {@code forbidden}
 * or {@code unsupported}. {@code ok} carries the command's output, anything
 * else a short human-readable reason.</p>
 */
public final class CommandResultTO {

    public static final String STATUS_OK = "ok";
    public static final String STATUS_FAILED = "failed";
    public static final String STATUS_FORBIDDEN = "forbidden";
    public static final String STATUS_UNSUPPORTED = "unsupported";

    private final String status;
    private final String output;

    private CommandResultTO(final String status, final String output) {
        this.status = status;
        this.output = output;
    }

    /**
     * @param output what the command answered
     * @return a successful result
     */
    public static CommandResultTO ok(final String output) {
        return new CommandResultTO(STATUS_OK, output);
    }

    /**
     * @param reason why the command failed
     * @return a failed result
     */
    public static CommandResultTO failed(final String reason) {
        return new CommandResultTO(STATUS_FAILED, reason);
    }

    /**
     * @param reason why policy refused the command
     * @return a policy-refusal result
     */
    public static CommandResultTO forbidden(final String reason) {
        return new CommandResultTO(STATUS_FORBIDDEN, reason);
    }

    /**
     * @param reason what cannot be run here
     * @return an unsupported-operation result
     */
    public static CommandResultTO unsupported(final String reason) {
        return new CommandResultTO(STATUS_UNSUPPORTED, reason);
    }

    /** @return the result status */
    public String getStatus() {
        return this.status;
    }

    /** @return the command's output or the reason */
    public String getOutput() {
        return this.output;
    }
}
