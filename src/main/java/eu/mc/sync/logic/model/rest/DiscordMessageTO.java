package eu.mc.sync.logic.model.rest;

import java.time.LocalDateTime;

/**
 * One Discord message to be shown in game.
 */
public final class DiscordMessageTO {

    private final String message;
    private final LocalDateTime created;

    public DiscordMessageTO(final String message, final LocalDateTime created) {
        this.message = message;
        this.created = created;
    }

    /** @return the message text */
    public String getMessage() {
        return this.message;
    }

    /** @return when the message was written, or {@code null} if unknown */
    public LocalDateTime getCreated() {
        return this.created;
    }
}
