/*
 * An immutable-by-API value carrying one interaction: username, timestamp, interaction type,
 * message and optional trigger detail in a meta map. A null or empty meta is stored as null
 * internally and surfaced as an empty map by getMeta. Equality and hashing cover all five stored
 * fields.
 */
package eu.mc.sync.logic.model.rest;

import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;

/**
 * The payload for a single chat message or notification.
 */
public final class InteractionTO {

    private final String username;
    private final ZonedDateTime timestamp;
    private final String interactionType;
    private final String message;
    private final Map<String, String> meta;

    public InteractionTO(final String username,
                         final ZonedDateTime timestamp,
                         final String interactionType,
                         final String message) {
        // Delegates with null meta, so four-argument instances behave as if built with an empty
        // map.
        this(username, timestamp, interactionType, message, null);
    }

    public InteractionTO(final String username,
                         final ZonedDateTime timestamp,
                         final String interactionType,
                         final String message,
                         final Map<String, String> meta) {
        this.username = username;
        this.timestamp = timestamp;
        this.interactionType = interactionType;
        this.message = message;
        // Normalising empty to null makes an instance built with an empty map equal to one built
        // with null. The unmodifiable wrapper is a read-only view, not a copy, so later changes to
        // the caller's map still show through.
        this.meta = (meta == null || meta.isEmpty()) ? null : Collections.unmodifiableMap(meta);
    }

    public String getUsername() {
        return this.username;
    }

    public ZonedDateTime getTimestamp() {
        return this.timestamp;
    }

    public String getInteractionType() {
        return this.interactionType;
    }

    public String getMessage() {
        return this.message;
    }

    /**
     * Trigger-specific detail. Empty when there is none.
     *
     * @return the meta map, never {@code null}
     */
    public Map<String, String> getMeta() {
        // Returning the shared empty map instead of null lets callers iterate without a null
        // check.
        return this.meta == null ? Collections.emptyMap() : this.meta;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        // The class is final, so matching by instanceof keeps equals symmetric.
        if (!(other instanceof final InteractionTO that)) {
            return false;
        }
        return Objects.equals(this.username, that.username)
                && Objects.equals(this.timestamp, that.timestamp)
                && Objects.equals(this.interactionType, that.interactionType)
                && Objects.equals(this.message, that.message)
                && Objects.equals(this.meta, that.meta);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.username, this.timestamp, this.interactionType, this.message, this.meta);
    }

    @Override
    public String toString() {
        // Meta is left out of the text, unlike in equals and hashCode.
        return "InteractionTO[username=" + this.username
                + ", timestamp=" + this.timestamp
                + ", interactionType=" + this.interactionType
                + ", message=" + this.message + "]";
    }
}
