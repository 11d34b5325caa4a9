/* Stand-in for NeoForge's net.neoforged.fml.common.Mod, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.fml.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a mod's entry class; the loader constructs it once.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mod {

    /** @return the mod id, as in {@code META-INF/neoforge.mods.toml} */
    String value();
}
