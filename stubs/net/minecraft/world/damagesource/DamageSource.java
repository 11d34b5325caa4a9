/* Stand-in for Minecraft's net.minecraft.world.damagesource.DamageSource, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.world.damagesource;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;

/**
 * What killed an entity; the stand-in only knows the words of the death message.
 */
public class DamageSource {

    private final String cause;

    /** @param cause the death message after the name, e.g. {@code fell from a high place} */
    public DamageSource(String cause) {
        this.cause = cause;
    }

    /**
     * @param killed who died
     * @return the death message, {@code <name> <cause>}
     */
    public Component getLocalizedDeathMessage(LivingEntity killed) {
        return Component.literal(killed.getName().getString() + " " + cause);
    }
}
