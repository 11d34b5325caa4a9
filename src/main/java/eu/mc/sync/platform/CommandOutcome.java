package eu.mc.sync.platform;

/**
 * What actually happened when the platform ran a console command.
 */
public final class CommandOutcome {

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(final boolean supported, final boolean success, final String output) {
        this.supported = supported;
        this.success = success;
        this.output = output;
    }

    /**
     * @param success whether the command succeeded
     * @param output  what the command answered
     * @return the outcome of a command that ran
     */
    public static CommandOutcome of(final boolean success, final String output) {
        return new CommandOutcome(true, success, output);
    }

    /**
     * @param output why the command failed
     * @return the outcome of a command that failed
     */
    public static CommandOutcome failed(final String output) {
        return new CommandOutcome(true, false, output);
    }

    /** @return the outcome on a platform that cannot run commands */
    public static CommandOutcome unsupported() {
        return new CommandOutcome(false, false, "");
    }

    /** @return whether the command succeeded */
    public boolean isSuccess() {
        return this.success;
    }

    /** @return whether the platform can run commands at all */
    public boolean isSupported() {
        return this.supported;
    }

    /** @return the command's answer, or the reason it failed */
    public String getOutput() {
        return this.output;
    }
}
