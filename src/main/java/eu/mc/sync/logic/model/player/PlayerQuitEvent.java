package eu.mc.sync.logic.model.player;

/**
 * A player left the server.
 */
public final class PlayerQuitEvent {

    private final String playerName;

    public PlayerQuitEvent(final String playerName) {
        this.playerName = playerName;
    }

    /** @return the name of the player who left */
    public String getPlayerName() {
        return this.playerName;
    }
}
