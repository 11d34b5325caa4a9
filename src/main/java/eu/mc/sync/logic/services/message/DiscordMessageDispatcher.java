package eu.mc.sync.logic.services.message;

import eu.mc.sync.logic.model.rest.DiscordMessageTO;
import eu.mc.sync.logic.services.general.RecentIds;
import eu.mc.sync.platform.PlatformAdapter;

/**
 * Turns Discord messages from a Message API read into in-game chat lines. Shared by the one-shot read (
 * {@link MessageService}) and the streaming reader ({@link StreamService}) so both render a message identically and
 * both skip lines they have already shown — a message seen live must not be broadcast a second time when a plain read
 * returns it again moments later.
 * <p>
 * A bounded memory of recently shown messages backs that dedup: only messages not seen before are broadcast, so the
 * game never gains duplicate chat lines. Thread-safe.
 */
public final class DiscordMessageDispatcher {

    /** How many recently shown messages to remember. */
    static final int MEMORY = 64;

    private final PlatformAdapter platform;
    private final RecentIds recent = new RecentIds(MEMORY);

    public DiscordMessageDispatcher(PlatformAdapter platform) {
        this.platform = platform;
    }

    /**
     * Broadcast the message into the game unless it has been shown already.
     *
     * @return true when the message was broadcast (a new line), false when it was a duplicate or invalid
     */
    public synchronized boolean dispatch(DiscordMessageTO message) {
        // A missing message or message text is dropped before the dedup check, so it is neither
        // broadcast nor remembered.
        if (message == null || message.getMessage() == null) {
            return false;
        }
        // The check runs under this method's lock, so a streamed copy and a read copy of one
        // message arriving together are handled one after the other.
        if (!recent.isNew(fingerprint(message))) {
            return false;
        }

        platform.broadcast(message.getMessage());
        platform.logInfo(message.getMessage());
        return true;
    }

    /**
     * A stable id for the message: its creation time plus its text. Two deliveries of one message share both, so it is
     * broadcast once even when a read arrives while the stream already showed it.
     */
    private String fingerprint(DiscordMessageTO message) {
        // Example: created 1700 with text "hi" gives "1700|hi". A null creation time becomes
        // "null", so such messages dedup by text alone.
        return message.getCreated() + "|" + message.getMessage();
    }
}
