/* Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer, used only to build and run MC-Sync here, not shipped. */
package net.minecraft.server.level;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A player on the server. Each action posts its NeoForge event on the server's main thread and returns when it is
 * done.
 */
public class ServerPlayer extends Player {

    private static final Logger LOGGER = LogManager.getLogger(ServerPlayer.class);

    private final MinecraftServer server;

    /**
     * @param server the server the player is on
     * @param name   the player's name
     */
    public ServerPlayer(MinecraftServer server, String name) {
        super(name);
        this.server = server;
    }

    /**
     * The player says something in chat: posts {@link ServerChatEvent}.
     *
     * @param text what the player typed
     */
    public void chat(String text) {
        server.executeBlocking(() -> {
            LOGGER.info("<{}> {}", name(), text);
            NeoForge.EVENT_BUS.post(new ServerChatEvent(this, text));
        });
    }

    /**
     * The player dies: posts {@link LivingDeathEvent}; the death message is {@code <name> <cause>}.
     *
     * @param cause how, e.g. {@code fell from a high place}
     */
    public void die(String cause) {
        DamageSource source = new DamageSource(cause);
        server.executeBlocking(() -> {
            LOGGER.info(source.getLocalizedDeathMessage(this).getString());
            NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source));
        });
    }

    /**
     * The player earns an advancement: posts {@link AdvancementEvent.AdvancementEarnEvent}.
     *
     * @param advancementId the advancement, e.g. {@code minecraft:story/mine_stone}
     */
    public void award(String advancementId) {
        AdvancementHolder advancement = new AdvancementHolder(ResourceLocation.parse(advancementId));
        server.executeBlocking(() -> {
            LOGGER.info("{} has made the advancement [{}]", name(), advancement.id());
            NeoForge.EVENT_BUS.post(new AdvancementEvent.AdvancementEarnEvent(this, advancement));
        });
    }

    /** The player leaves: removed from the player list, then {@link PlayerEvent.PlayerLoggedOutEvent} is posted. */
    public void leave() {
        server.executeBlocking(() -> {
            server.getPlayerList().remove(this);
            LOGGER.info("{} left the game", name());
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(this));
        });
    }

    private String name() {
        return getName().getString();
    }
}
