/* Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDeathEvent, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

/**
 * Posted when a living entity dies.
 */
public class LivingDeathEvent extends Event {

    private final LivingEntity entity;
    private final DamageSource source;

    /**
     * @param entity who died
     * @param source what killed it
     */
    public LivingDeathEvent(LivingEntity entity, DamageSource source) {
        this.entity = entity;
        this.source = source;
    }

    /** @return who died */
    public LivingEntity getEntity() {
        return entity;
    }

    /** @return what killed it */
    public DamageSource getSource() {
        return source;
    }
}
