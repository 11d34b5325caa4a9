package eu.mc.sync.logic.model.player;

/**
 * A player died.
 */
public final class PlayerDeathEvent {

    private final String playerName;
    private final String deathMessage;

    public PlayerDeathEvent(final String playerName, final String deathMessage) {
        this.playerName = playerName;
        this.deathMessage = deathMessage;
    }

    /** @return the name of the player who died */
    public String getPlayerName() {
        return this.playerName;
    }

    /** @return the death message as the game shows it */
    public String getDeathMessage() {
        return this.deathMessage;
    }
}
