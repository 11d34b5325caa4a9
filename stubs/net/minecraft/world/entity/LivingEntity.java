/* Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.world.entity;

/**
 * An entity that can die.
 */
public abstract class LivingEntity extends Entity {

    /** @param name the entity's name */
    protected LivingEntity(String name) {
        super(name);
    }
}
