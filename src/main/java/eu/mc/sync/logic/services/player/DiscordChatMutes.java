package eu.mc.sync.logic.services.player;

/**
 * The players who do not want to see Discord chat in game, kept in a {@link Store} that the platform chooses.
 */
public final class DiscordChatMutes {

    /** Where an installation keeps its mute list. */
    public interface Store {
    }

    /** A store that lives only as long as the server runs. */
    public static final Store IN_MEMORY = new Store() {
    };

    private final Store store;

    public DiscordChatMutes(final Store store) {
        this.store = store;
    }
}
