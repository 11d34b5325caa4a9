/* Stand-in for Minecraft's net.minecraft.advancements.AdvancementHolder, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

/**
 * An advancement by its id.
 *
 * @param id the advancement's id, e.g. {@code minecraft:story/mine_stone}
 */
public record AdvancementHolder(ResourceLocation id) {
}
