package eu.mc.sync.logic.model.rest;

/**
 * A console command the Discord bot asks this server to run.
 */
public final class ServerCommandTO {

    private final String id;
    private final String command;
    private final String issuedBy;

    public ServerCommandTO(final String id, final String command, final String issuedBy) {
        this.id = id;
        this.command = command;
        this.issuedBy = issuedBy;
    }

    /** @return the bot-side id the result is reported under */
    public String getId() {
        return this.id;
    }

    /** @return the command line to run */
    public String getCommand() {
        return this.command;
    }

    /** @return the name of whoever triggered it, or {@code null} */
    public String getIssuedBy() {
        return this.issuedBy;
    }

    /** @return {@code true} when both the id and the command are present */
    public boolean isComplete() {
        return this.id != null && this.command != null;
    }
}
