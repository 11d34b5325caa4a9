/* Stand-in for NeoForge's net.neoforged.neoforge.event.ServerChatEvent, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.event;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.Event;

/**
 * Posted when a player sends a chat message.
 */
public class ServerChatEvent extends Event {

    /**
     * Unlike NeoForge's event, this stub cannot be cancelled.
     */
    private final ServerPlayer player;
    private final String rawText;

    /**
     * @param player  who sent it
     * @param rawText what the player typed
     */
    public ServerChatEvent(ServerPlayer player, String rawText) {
        this.player = player;
        this.rawText = rawText;
    }

    /** @return who sent it */
    public ServerPlayer getPlayer() {
        return player;
    }

    /** @return what the player typed */
    public String getRawText() {
        return rawText;
    }
}
