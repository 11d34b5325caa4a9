/* Stand-in for NeoForge's net.neoforged.neoforge.event.server.ServerStartedEvent, used only to build and run MC-Sync here, not shipped. */
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;
import net.neoforged.bus.api.Event;

/**
 * Posted on the main thread once the server has started.
 */
public class ServerStartedEvent extends Event {

    private final MinecraftServer server;

    /** @param server the server */
    public ServerStartedEvent(MinecraftServer server) {
        this.server = server;
    }

    /** @return the server */
    public MinecraftServer getServer() {
        return server;
    }
}
