/* Stand-in for Minecraft's net.minecraft.world.entity.player.Player, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;

/**
 * A player.
 */
public abstract class Player extends LivingEntity {

    /** @param name the player's name */
    protected Player(String name) {
        super(name);
    }
}
