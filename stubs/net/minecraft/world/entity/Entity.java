/* Stand-in for Minecraft's net.minecraft.world.entity.Entity, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;

/**
 * Anything in the world; the stand-in only has a name.
 */
public abstract class Entity {

    private final String name;

    /** @param name the entity's name */
    protected Entity(String name) {
        this.name = name;
    }

    /** @return the entity's name */
    public Component getName() {
        return Component.literal(name);
    }
}
