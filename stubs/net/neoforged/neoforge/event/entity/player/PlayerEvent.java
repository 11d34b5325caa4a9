/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;

/**
 * An event about a player. Abstract: listen to one of the concrete events.
 */
public abstract class PlayerEvent extends Event {

    private final Player player;

    /** @param player the player */
    protected PlayerEvent(Player player) {
        this.player = player;
    }

    /** @return the player */
    public Player getEntity() {
        return player;
    }

    /**
     * Posted when a player joined.
     */
    public static class PlayerLoggedInEvent extends PlayerEvent {

        /** @param player the player */
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    /**
     * Posted when a player left.
     */
    public static class PlayerLoggedOutEvent extends PlayerEvent {

        /** @param player the player */
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }
}
