package eu.mc.sync.logic.model.chat;

/**
 * A chat line a player wrote in game.
 */
public final class ChatEvent {

    private final String playerName;
    private final String message;

    public ChatEvent(final String playerName, final String message) {
        this.playerName = playerName;
        this.message = message;
    }

    /** @return the name of the player who wrote the line */
    public String getPlayerName() {
        return this.playerName;
    }

    /** @return the chat line */
    public String getMessage() {
        return this.message;
    }
}
