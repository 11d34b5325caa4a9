/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.AdvancementEvent, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.world.entity.player.Player;

/**
 * An event about a player's advancement. Abstract: listen to one of the concrete events.
 */
public abstract class AdvancementEvent extends PlayerEvent {

    private final AdvancementHolder advancement;

    /**
     * @param player      the player
     * @param advancement the advancement
     */
    protected AdvancementEvent(Player player, AdvancementHolder advancement) {
        super(player);
        this.advancement = advancement;
    }

    /** @return the advancement */
    public AdvancementHolder getAdvancement() {
        return advancement;
    }

    /**
     * Posted when a player earned an advancement.
     */
    public static class AdvancementEarnEvent extends AdvancementEvent {

        /**
         * @param player      the player
         * @param advancement the advancement
         */
        public AdvancementEarnEvent(Player player, AdvancementHolder advancement) {
            super(player, advancement);
        }
    }
}
