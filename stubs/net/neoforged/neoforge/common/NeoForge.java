/* Stand-in for NeoForge's net.neoforged.neoforge.common.NeoForge, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

/**
 * Holds the game event bus.
 */
public final class NeoForge {

    /** The game event bus: server lifecycle, players, chat. A real bus of {@code net.neoforged:bus}. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
