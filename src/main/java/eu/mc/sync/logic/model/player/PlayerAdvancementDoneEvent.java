package eu.mc.sync.logic.model.player;

/**
 * A player completed an advancement.
 */
public final class PlayerAdvancementDoneEvent {

    private final String playerName;
    private final String advancementKey;

    public PlayerAdvancementDoneEvent(final String playerName, final String advancementKey) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
    }

    /** @return the name of the player who completed the advancement */
    public String getPlayerName() {
        return this.playerName;
    }

    /** @return the advancement's id, e.g. {@code minecraft:story/mine_stone} */
    public String getAdvancementKey() {
        return this.advancementKey;
    }
}
