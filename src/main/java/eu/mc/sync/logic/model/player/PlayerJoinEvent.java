package eu.mc.sync.logic.model.player;

/**
 * A player joined the server.
 */
public final class PlayerJoinEvent {

    private final String playerName;

    public PlayerJoinEvent(final String playerName) {
        this.playerName = playerName;
    }

    /** @return the name of the player who joined */
    public String getPlayerName() {
        return this.playerName;
    }
}
